package jetbrains.youtrack.helpdesk.persistent

/**
 * A span of working time within a day, in seconds from the start of that day.
 */
class WorkingInterval(val start: Int, val end: Int)
