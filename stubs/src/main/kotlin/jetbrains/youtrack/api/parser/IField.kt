// Stand-in of the host's query-language field: a field a search or an event refers to by name.
package jetbrains.youtrack.api.parser

interface IField {
    val name: String
}
