// Stand-in of the host's query engine handle; queries run in memory in kotlinx.dnq.query.
package jetbrains.exodus.query

class QueryEngine
