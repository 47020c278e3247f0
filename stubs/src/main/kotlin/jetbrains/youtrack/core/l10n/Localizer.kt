// Stand-in of the host's localizer: messages from the classpath bundle "messages" (setting l10n.bundle), else the id itself.
package jetbrains.youtrack.core.l10n

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

interface ILocalizer {
    /** The locale the server speaks: setting l10n.locale (a language tag), else the default locale. */
    val serverLocale: Locale

    fun getMsgInLocale(id: String, locale: Locale, vararg args: Any?): String
    fun localizedMsg(id: String, vararg args: Any?): String
    fun localizedMsgInServerLocale(id: String, vararg args: Any?): String

    companion object {
        val DEFAULT_LOCALE: Locale = Locale.ENGLISH
    }
}

@Component("localizer")
class Localizer : ILocalizer {
    private val bundleName: String get() = System.getProperty("l10n.bundle", "messages")

    override val serverLocale: Locale
        get() = System.getProperty("l10n.locale")?.let { Locale.forLanguageTag(it) } ?: ILocalizer.DEFAULT_LOCALE

    override fun getMsgInLocale(id: String, locale: Locale, vararg args: Any?): String {
        val pattern = try {
            ResourceBundle.getBundle(bundleName, locale).getString(id)
        } catch (e: MissingResourceException) {
            return id
        }
        return if (args.isEmpty()) pattern else MessageFormat(pattern, locale).format(args)
    }

    override fun localizedMsg(id: String, vararg args: Any?): String = getMsgInLocale(id, serverLocale, *args)

    override fun localizedMsgInServerLocale(id: String, vararg args: Any?): String = getMsgInLocale(id, serverLocale, *args)
}

val localizer: ILocalizer get() = ServiceLocator.getBean("localizer") as ILocalizer

/** A message id with its arguments, localized when read. */
class LocalizationObject(val id: String, vararg val args: Any?) {
    val localizedMessage: String get() = localizer.localizedMsg(id, *args)

    override fun toString() = localizedMessage
}
