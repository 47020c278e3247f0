// Stand-in of the host's main: boots the host with the plug-in and serves it until stopped.
package jetbrains.youtrack.start

fun main() {
    Host.context
    Host.logger.info { "Host started" }
    Thread.currentThread().join()
}
