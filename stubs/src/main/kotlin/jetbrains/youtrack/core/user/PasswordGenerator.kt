// Stand-in of the host's passwords: random passwords, kept as salted SHA-256 hashes on the user.
package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import java.security.MessageDigest
import java.security.SecureRandom

object PasswordGenerator {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
    private val random = SecureRandom()

    fun generate(): String = (1..16).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")

    fun generateFor(user: XdUser) = setFor(user, generate())

    fun setFor(user: XdUser, password: String) {
        user.passwordHash = hash(user.login, password)
    }

    fun matches(user: XdUser, password: String): Boolean = user.passwordHash == hash(user.login, password)

    private fun hash(salt: String, password: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }
}
