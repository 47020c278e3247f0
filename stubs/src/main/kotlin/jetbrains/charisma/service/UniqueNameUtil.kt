// Stand-in of the host's unique names: the base name, else the base with the first free number after it.
package jetbrains.charisma.service

object UniqueNameUtil {
    fun generateUniqueName(base: String, isUnique: (String) -> Boolean): String =
        if (isUnique(base)) base else generateSequence(1) { it + 1 }.map { "$base $it" }.first(isUnique)
}
