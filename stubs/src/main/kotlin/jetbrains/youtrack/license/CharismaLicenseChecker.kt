// Stand-in of the host's licence checker: it always refuses (no help desk, no agent seat).
package jetbrains.youtrack.license

object CharismaLicenseChecker {
    val agentCount: Int = 0

    fun helpdeskEnabled(): Boolean = false
}
