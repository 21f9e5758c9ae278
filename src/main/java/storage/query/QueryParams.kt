/*
 * Describes one query: projection, optional filter, selection, sort order, grouping and a limit
 * defaulting to -1.
 */
package storage.query

internal class QueryParams(
    val projection: Array<String>,
    val filter: WhereClause?,
    val selection: String? = null,
    val sortOrder: String? = null,
    val groupBy: String? = null,
    val limit: Int = -1
)
