/*
 * An SQL selection with ? placeholders and the arguments bound to them.
 */
package storage.query

class WhereClause(val selection: String, val selectionArgs: Array<String>)
