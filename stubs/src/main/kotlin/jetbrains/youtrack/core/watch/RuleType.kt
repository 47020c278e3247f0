// Stand-in of the host's subscription rule types: each is one bit of a watch rule's mask.
package jetbrains.youtrack.core.watch

enum class RuleType {
    NOTIFY_ON_NEW_ISSUE,
    NOTIFY_ON_ISSUE_UPDATE,
    NOTIFY_ON_COMMENT_POST,
    NOTIFY_ON_VOTE,
    NOTIFY_ON_TIME_TRACKING;

    val mask: Int get() = 1 shl ordinal

    companion object {
        /** The rule types a saved search can be subscribed with. */
        val savedSearchesRuleTypes: List<RuleType> = values().toList()
    }
}
