// Stand-in of the host's feature flags: a named switch, read as isEnabled() or isEnabled.
package jetbrains.youtrack.api.features

abstract class FeatureFlag {
    abstract fun isEnabled(): Boolean

    val isEnabled: Boolean @JvmName("enabled") get() = isEnabled()
}
