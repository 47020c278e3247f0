// Stand-in of the hub's user records as the directory hands them out (copies, never the stored ones).
package jetbrains.jetpass.rest.dto

data class UserJSON(
    var id: String? = null,
    var login: String? = null,
    var name: String? = null,
    var email: String? = null,
    var banned: Boolean? = null,
    var userType: UserTypeJSON? = null,
    var details: List<UserDetailsJSON>? = null
)

data class UserTypeJSON(var id: String? = null, var name: String? = null)

/** One way a hub user logs in (an e-mail and password, say). */
data class UserDetailsJSON(var id: String? = null)

/** A one-time token that lets the user set a password and go on to the redirect address. */
data class RestoreTokenJSON(val token: String, val userId: String, val redirectUri: String)
