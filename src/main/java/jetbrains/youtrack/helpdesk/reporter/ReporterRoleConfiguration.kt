/*
 * Supplies the reporterRole bean. Inside a transaction it returns the first role flagged
 * isReporter and creates one only when none exists. A new role gets a name built from "Reporter"
 * that no existing role holds. It also gets a fixed set of permissions: read projects, articles,
 * issues and comments, comment on articles and issues, create issues, attach files to issues and
 * update a profile.
 */
package jetbrains.youtrack.helpdesk.reporter

import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ReporterRoleConfiguration {
    @Bean(name = ["reporterRole"])
    @LocalScoped
    open fun getReporterRole(): XdRole = transactional {
        val existing = XdRole.query(XdRole::isReporter eq true).firstOrNull()
        existing ?: run {
            // The lambda tells the name generator that a candidate is usable only when no role
            // already has that name.
            val name = UniqueNameUtil.generateUniqueName("Reporter") { candidate -> XdRole.query(XdRole::name eq candidate).isEmpty }
            XdRole.new {
                this.name = name
                // Setting this flag lets the lookup above find the role next time, so later calls
                // reuse it instead of creating another.
                isReporter = true
                permissions = listOf(
                        Permission.READ_PROJECT_BASIC,
                        Permission.READ_ARTICLE,
                        Permission.CREATE_ARTICLE_COMMENT,
                        Permission.READ_ARTICLE_COMMENT,
                        Permission.CREATE_ISSUE,
                        Permission.READ_ISSUE,
                        Permission.READ_COMMENT,
                        Permission.CREATE_ATTACHMENT_ISSUE,
                        Permission.CREATE_COMMENT,
                        Permission.UPDATE_PROFILE
                )
            }
        }
    }
}
