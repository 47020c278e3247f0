// Stand-in of the host's global feature flags: on or off by the system property named by the key, else the default.
package jetbrains.charisma.maintenance.featureFlags.base

import jetbrains.youtrack.api.features.FeatureFlag
import org.springframework.stereotype.Component

abstract class GlobalAbstractFeatureFlag(val key: String, private val defaultValue: Boolean) : FeatureFlag() {
    open val displayedName: String get() = key
    open val description: String get() = key
    open val canBeSwitchedOff: Boolean get() = true
    open val isInternal: Boolean get() = false

    override fun isEnabled(): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}

/** The production setup: reporters are everyone outside the contributors group. */
@Component("prodFeatureFlag")
class ProdFeatureFlag : GlobalAbstractFeatureFlag("tracker.prod", false)

/** Agents' comments start private unless they make them public. */
@Component("privateAgentCommentByDefaultFeatureFlag")
class PrivateAgentCommentByDefaultFeatureFlag : GlobalAbstractFeatureFlag("tracker.privateAgentCommentByDefault", false)
