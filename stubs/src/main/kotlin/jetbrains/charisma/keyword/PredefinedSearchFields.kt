// Stand-in of the host's predefined search fields: the query-language fields the plug-in names in its searches.
package jetbrains.charisma.keyword

import jetbrains.youtrack.api.parser.IField

/** A search field; its alias in a locale is the message `aliasId`. */
class PredefinedSearchField(override val name: String, val aliasId: String) : IField

val predefinedFieldProject = PredefinedSearchField("project", "keyword.project")
val predefinedFieldHas = PredefinedSearchField("has", "keyword.has")
val predefinedFieldDocumentType = PredefinedSearchField("document type", "keyword.document_type")
val predefinedFieldTicketCC = PredefinedSearchField("ticket cc", "keyword.ticket_cc")
