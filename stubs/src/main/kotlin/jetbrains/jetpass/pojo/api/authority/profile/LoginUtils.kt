// Stand-in of the hub's login rules: two to fifty characters, no spaces, slashes, quotes or angle brackets.
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    private val validLogin = Regex("""[^\s/\\"'<>]{2,50}""")

    fun isValidLogin(login: String): Boolean = validLogin.matches(login)
}
