/*
 * Holds one crash record: numeric id, trace text, time and crash id.
 */
package crash.model

data class CrashData(
    val id: Int,
    val trace: String,
    val time: Long,
    val crashId: String
)
