// Stand-in of the host's API annotations: marks for the scripting API and bean scopes, kept at run time.
package jetbrains.youtrack.core.annotations

enum class ApiScope { WORKFLOW, PLUGIN }

enum class Access { R }

annotation class ApiClass
annotation class ApiDoc(val value: String)
annotation class ApiDocReturns(val value: String)
annotation class ApiJsDocIgnore
annotation class ApiJsIgnore
annotation class ApiMethod(vararg val scopes: ApiScope)
annotation class ApiPropertyAccess(val scope: ApiScope, val access: Access)
annotation class ApiProperty(val access: Array<ApiPropertyAccess>)
annotation class ApiSince(val value: String)
annotation class ApiVisualIgnore

/** A bean that lives in the local (per server node) scope. */
annotation class LocalScoped

/** A member that scripts may call. */
annotation class PluginSandbox
