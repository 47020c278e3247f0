// Stand-in of the host's message containers: properties bound to message ids, localized by the localizer when called.
package jetbrains.youtrack.api.l10n

import jetbrains.youtrack.core.l10n.ILocalizer
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.util.Locale
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty0
import kotlin.reflect.jvm.isAccessible

/** An object whose properties are localized messages. */
interface LocalizationMessagesContainer

/** The delegate of a message property: the id and the function that localizes it. */
class LocalizedMessage<F>(val id: String, private val message: F) : ReadOnlyProperty<Any?, F> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): F = message
}

fun localize0(id: String) = LocalizedMessage<() -> String>(id) { localizer.localizedMsg(id) }
fun localize1(id: String) = LocalizedMessage<(Any) -> String>(id) { arg -> localizer.localizedMsg(id, arg) }
fun localizeInServer0(id: String) = LocalizedMessage<() -> String>(id) { localizer.localizedMsgInServerLocale(id) }
fun localizeInServer1(id: String) = LocalizedMessage<(Any) -> String>(id) { arg -> localizer.localizedMsgInServerLocale(id, arg) }

private fun idOf(property: KProperty0<*>): String {
    property.isAccessible = true
    return (property.getDelegate() as LocalizedMessage<*>).id
}

/** The message id of a property of the container. */
fun LocalizationMessagesContainer.getId0(property: KProperty0<() -> String>): String = idOf(property)
fun LocalizationMessagesContainer.getId1(property: KProperty0<(Any) -> String>): String = idOf(property)

@Component("localizationService")
class LocalizationService {
    val isDefaultLocale: Boolean get() = localizer.serverLocale == ILocalizer.DEFAULT_LOCALE
}

val localizationService: LocalizationService get() = ServiceLocator.getBean("localizationService") as LocalizationService

/** Beans of this type update stored texts when the server locale changes. */
interface ITranslator {
    val ordinal: Int
    fun toLocale(fromLocale: Locale, toLocale: Locale)
}

/** Values whose names are translated. */
interface TranslatableEnum

interface IdBasedTranslatableEnum : TranslatableEnum {
    val localizationId: String
}
