/*
 * Checks the rules the store enforces on help-desk settings and feedback forms. A new project gets
 * disabled settings and a seven-day calendar. A commit that leaves a day ending before it starts,
 * or no active day, fails with ConstraintsValidationException, and the stored values stay as they
 * were. The first form of a project becomes its default with a trimmed title, and a block added
 * without an ordinal gets the next one.
 */
package jetbrains.youtrack.helpdesk

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.helpdesk.persistent.XdFeedbackForm
import jetbrains.youtrack.helpdesk.persistent.XdSummaryFeedbackFormBlock
import jetbrains.youtrack.helpdesk.persistent.XdTextFeedbackBlock
import jetbrains.youtrack.helpdesk.persistent.helpDeskSettings
import kotlinx.dnq.query.first
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StoreJobsTest : HostTest() {
    @Test
    fun `a new project gets disabled help-desk settings with a seven-day calendar`() {
        val project = newProject()
        transactional {
            assertFalse(project.helpDeskSettings.enabled)
            val days = project.helpDeskSettings.calendar.days.toList()
            assertEquals((0..6).toList(), days.map { it.dayOfWeek }.sorted())
            // Every default day runs from minute 540 to 1080, that is 9:00 to 18:00.
            assertTrue(days.all { it.active && it.workStarts == 540 && it.workEnds == 1080 })
        }
    }

    @Test
    fun `a day that ends before it starts is refused and not stored`() {
        val project = newProject()
        assertThrows<ConstraintsValidationException> {
            // 300 lies before the default start of 540, so the commit fails and the stored end
            // stays 1080.
            transactional { project.helpDeskSettings.calendar.days.first().workEnds = 300 }
        }
        transactional { assertEquals(1080, project.helpDeskSettings.calendar.days.first().workEnds) }
    }

    @Test
    fun `a calendar left with no working day is refused`() {
        val project = newProject()
        assertThrows<ConstraintsValidationException> {
            // Switching off all seven days in one transaction is refused as a whole, and every day
            // remains active.
            transactional { project.helpDeskSettings.calendar.days.toList().forEach { it.active = false } }
        }
        transactional { assertTrue(project.helpDeskSettings.calendar.days.toList().all { it.active }) }
    }

    @Test
    fun `the first form of a project becomes its default, with a trimmed title`() {
        val project = newProject()
        // Only the first form becomes default, and its title loses its leading and trailing
        // blanks.
        val first = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = "  Support " } }
        val second = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = "Sales" } }
        transactional {
            assertTrue(first.isDefault)
            assertFalse(second.isDefault)
            assertEquals("Support", first.title)
        }
    }

    @Test
    fun `new blocks get the next ordinal`() {
        val project = newProject()
        val form = transactional { XdFeedbackForm.new { parent = project.helpDeskSettings; title = "Form" } }
        transactional {
            form.blocks.add(XdSummaryFeedbackFormBlock.new { ordinal = 4 })
            // The text block gets no ordinal of its own and receives 5, one past the 4 set on the
            // summary block.
            form.blocks.add(XdTextFeedbackBlock.new { text = "Hello" })
        }
        transactional {
            assertEquals(2, form.blocks.size())
            assertEquals(5, form.blocks.filter { it.description eq null }.toList().single { it is XdTextFeedbackBlock }.ordinal)
        }
    }
}
