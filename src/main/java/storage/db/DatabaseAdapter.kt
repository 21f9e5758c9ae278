/*
 * Wraps one SQLite file per instance behind insert, update, query and delete helpers that take a
 * table name and an optional where clause. The file name joins the instance id with an encrypted
 * suffix, so turning encryption on opens a different file.
 */
package storage.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import model.SdkInstance
import storage.query.QueryParams
import storage.query.WhereClause
import tables.ALL_TABLES

/**
 * The instance's SQLite database; an instance with storage encryption on has a database of its
 * own, into which the plain one is migrated.
 */
class DatabaseAdapter(context: Context, sdkInstance: SdkInstance) : SQLiteOpenHelper(
    context,
    "SdkDb_" + sdkInstance.instanceMeta.instanceId +
            if (isEncrypted(sdkInstance)) "_encrypted" else "",
    null,
    1
) {

    override fun onCreate(db: SQLiteDatabase) {
        // Creates every table in ALL_TABLES. Because each statement is CREATE TABLE IF NOT EXISTS,
        // running it on an existing schema is harmless.
        ALL_TABLES.forEach { db.execSQL(it.create) }
    }

    /**
     * The schema version stays 1, and onCreate runs only when the file is first created.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insert(tableName: String, contentValues: ContentValues): Long =
        writableDatabase.insert(tableName, null, contentValues)

    /**
     * A null clause updates every row. Returns the number of rows changed.
     */
    fun update(tableName: String, contentValues: ContentValues, whereClause: WhereClause?): Int =
        writableDatabase.update(
            tableName, contentValues, whereClause?.selection, whereClause?.selectionArgs
        )

    /**
     * A limit of -1 means no limit. For example, a limit of 20 is passed as the string "20".
     */
    internal fun query(tableName: String, queryParams: QueryParams): Cursor? =
        writableDatabase.query(
            tableName,
            queryParams.projection,
            queryParams.filter?.selection,
            queryParams.filter?.selectionArgs,
            queryParams.groupBy,
            null,
            queryParams.sortOrder,
            if (queryParams.limit != -1) queryParams.limit.toString() else null
        )

    /**
     * A null clause deletes every row. Returns the number of rows removed.
     */
    fun delete(tableName: String, whereClause: WhereClause?): Int =
        writableDatabase.delete(tableName, whereClause?.selection, whereClause?.selectionArgs)

    companion object {
        // Also decides the database file name in the constructor, so changing this flag switches
        // files.
        fun isEncrypted(sdkInstance: SdkInstance) =
            sdkInstance.initConfig.storageSecurityConfig.storageEncryptionConfig.isStorageEncryptionEnabled
    }
}
