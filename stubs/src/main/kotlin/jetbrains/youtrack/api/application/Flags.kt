// Stand-in of the host's application switches: per-thread flags turned on for the run of a block.
package jetbrains.youtrack.api.application

/** On in the thread while a runWith block of it runs. */
class ThreadFlag {
    private val depth = ThreadLocal.withInitial { 0 }

    val isOn: Boolean get() = depth.get() > 0

    fun <T> runWith(block: () -> T): T {
        depth.set(depth.get() + 1)
        try {
            return block()
        } finally {
            depth.set(depth.get() - 1)
        }
    }
}

/** While on, workflow rules don't run. */
val ruleEngineDisabled = ThreadFlag()

fun <T> runWith(vararg flags: ThreadFlag, block: () -> T): T =
    flags.fold(block) { inner, flag -> { flag.runWith(inner) } }()
