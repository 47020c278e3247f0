// Stand-in of the host's similar-issue search: reported issues sharing words with the text, best matches first.
package jetbrains.youtrack.article.gaprest.similar

import jetbrains.charisma.persistent.asIssue
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.isAccessible
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.asSequence
import javax.ws.rs.container.AsyncResponse

class TextBasedSimilarEntitiesProvider(private val summary: String, private val description: String, private val user: XdUser) {
    private fun words(text: String) = text.lowercase().split(Regex("\\W+")).filter { it.length > 2 }.toSet()

    /** Answers up to 10 issues the user may read, ordered by the number of words they share with the summary and description. */
    fun writeSimilarEntities(response: AsyncResponse) {
        val words = words("$summary $description")
        val similar = if (words.isEmpty()) emptyList() else transactional {
            XdIssue.all().asSequence()
                .filter { it.isReported && it.isAccessible(Operation.READ, user) }
                .map { it to (words intersect words("${it.summary} ${it.description ?: ""}")).size }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
                .take(10)
                .map { it.first.asIssue }
                .toList()
        }
        response.resume(similar)
    }
}
