// Stand-in of the host's find-or-create helper.
package kotlinx.dnq.creator

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

fun <T : XdEntity> XdNaturalEntityType<T>.findOrNew(query: XdQuery<T>, init: T.() -> Unit): T =
    query.firstOrNull() ?: new(init)
