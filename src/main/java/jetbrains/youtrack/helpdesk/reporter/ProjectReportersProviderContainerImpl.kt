/*
 * Picks the reporter provider once, after Spring injection, and hands it out through get(). When
 * the prod feature flag is on, init looks up the contributors group by a configurable name and
 * wraps it in ProdProjectReportersProvider. If that group is missing, or the flag is off, it falls
 * back to DefaultProjectReportersProvider. Later changes to the flag or the group take effect only
 * when the bean is created again.
 */
package jetbrains.youtrack.helpdesk.reporter

import javax.annotation.PostConstruct
import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.api.features.FeatureFlag
import jetbrains.youtrack.api.heldesk.ProjectReportersProvider
import jetbrains.youtrack.api.heldesk.ProjectReportersProviderContainer
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("projectReportersProviderContainer")
@LocalScoped
open class ProjectReportersProviderContainerImpl : ProjectReportersProviderContainer {
    @Autowired
    @Qualifier("prodFeatureFlag")
    lateinit var prodFeatureFlag: FeatureFlag

    /**
     * Assigned only in init, so calling get before the PostConstruct hook runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var provider: ProjectReportersProvider

    @PostConstruct
    fun init() {
        provider = if (prodFeatureFlag.isEnabled()) {
            val group = XdUserGroup.find(CONTRIBUTORS_GROUP_NAME)
            if (group == null) {
                logger.warn("No grpup with name $CONTRIBUTORS_GROUP_NAME")
                DefaultProjectReportersProvider()
            } else {
                ProdProjectReportersProvider(group)
            }
        } else {
            DefaultProjectReportersProvider()
        }
    }

    override fun get(): ProjectReportersProvider {
        return provider
    }

    companion object : KLogging() {
        /**
         * Read once when the companion object loads, and defaults to "jetbrains-team" when the
         * parameter is not set.
         */
        private val CONTRIBUTORS_GROUP_NAME = ConfigurationParameter.getParameter("jetbrains.youtrack.helpdesk.ContributorGroupName", "jetbrains-team")
    }
}
