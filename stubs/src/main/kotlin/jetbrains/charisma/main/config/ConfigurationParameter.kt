// Stand-in of the host's configuration parameters: read from Java system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    fun getParameter(name: String, default: String): String = System.getProperty(name, default)
}
