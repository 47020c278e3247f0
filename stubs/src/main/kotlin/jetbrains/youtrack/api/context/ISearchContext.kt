// Stand-in of the host's search context: what an issue search runs in, passed through to the search.
package jetbrains.youtrack.api.context

interface ISearchContext
