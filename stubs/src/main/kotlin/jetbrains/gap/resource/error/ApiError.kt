// Stand-in of the host's REST error body: an error code and its description.
package jetbrains.gap.resource.error

@Suppress("PropertyName")
class ApiError(val error: String, val error_description: String)
