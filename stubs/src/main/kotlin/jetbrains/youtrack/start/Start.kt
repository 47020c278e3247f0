// Stand-in of the host's main: boots the host with the plug-in, delivers due scheduled events and serves it until stopped.
package jetbrains.youtrack.start

fun main() {
    val uri = Host.startHttp()
    Host.startScheduledEvents()
    Host.logger.info { "Host started at $uri" }
    println("Refactorings ran: ${Host.refactoringsRan.joinToString().ifEmpty { "none" }}")
    println("Serving the plug-in at $uri")
    Thread.currentThread().join()
}
