// Stand-in of the host's REST JSON: writes REST entities as their readable properties, reads request JSON into detached wrappers.
package jetbrains.youtrack.start

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.getTypeId
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import mu.KLogging
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import javax.ws.rs.BadRequestException
import javax.ws.rs.Consumes
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.MultivaluedMap
import javax.ws.rs.core.UriInfo
import javax.ws.rs.ext.MessageBodyReader
import javax.ws.rs.ext.MessageBodyWriter
import javax.ws.rs.ext.Provider
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.KVisibility
import kotlin.reflect.full.allSuperclasses
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.javaType
import kotlin.reflect.jvm.jvmErasure

/** Which properties to write: `?fields=id,title,blocks(id,ordinal)`; null writes all readable ones. */
typealias Fields = Map<String, Any?>

object EntityJson : KLogging() {
    val mapper = ObjectMapper()
    private val nodes = JsonNodeFactory.instance
    private const val MAX_DEPTH = 4
    private val ID_ONLY: Fields = mapOf("id" to null)
    private val readableCache = java.util.concurrent.ConcurrentHashMap<KClass<*>, Map<String, (Any) -> Any?>>()
    private const val TYPE = "\$type"

    /** The REST entity classes of the host and the plug-in. */
    val entityClasses: List<Class<out Entity>> by lazy {
        val scanner = ClassPathScanningCandidateComponentProvider(false).apply { addIncludeFilter(AssignableTypeFilter(Entity::class.java)) }
        scanner.findCandidateComponents("jetbrains").mapNotNull { runCatching { Class.forName(it.beanClassName).asSubclass(Entity::class.java) }.getOrNull() }
    }

    fun parseFields(spec: String?): Fields? {
        // A missing or blank spec gives null, and write then puts out every readable property of
        // each entity, down to MAX_DEPTH levels, below which only id and $type are written. The
        // host's REST API differs: it answers only id and $type when no fields are asked for.
        if (spec.isNullOrBlank()) return null
        var pos = 0
        fun level(): Fields {
            val result = LinkedHashMap<String, Any?>()
            while (pos < spec.length && spec[pos] != ')') {
                val start = pos
                while (pos < spec.length && spec[pos] !in ",()") pos++
                val name = spec.substring(start, pos).trim()
                val sub = if (pos < spec.length && spec[pos] == '(') { pos++; level().also { pos++ } } else null
                if (name.isNotEmpty()) result[name] = sub
                if (pos < spec.length && spec[pos] == ',') pos++
            }
            return result
        }
        return level()
    }

    fun write(value: Any?, fields: Fields? = null, depth: Int = 0): JsonNode = when (value) {
        null -> NullNode.instance
        is String, is Number, is Boolean, is Char -> mapper.valueToTree(value)
        is Enum<*> -> nodes.textNode(value.name)
        is Map<*, *> -> nodes.objectNode().also { o -> value.forEach { (k, v) -> o.set<JsonNode>(k.toString(), write(v, fields, depth)) } }
        is Iterable<*> -> nodes.arrayNode().also { a ->
            value.filter { it !is Entity || runCatching { it.isAccessible() }.getOrDefault(true) }.forEach { a.add(write(it, fields, depth)) }
        }
        is Sequence<*> -> write(value.toList(), fields, depth)
        is Array<*> -> write(value.toList(), fields, depth)
        is Entity -> writeObject(value, fields ?: if (depth >= MAX_DEPTH) ID_ONLY else null, depth)
        else -> if (value.javaClass.name.startsWith("jetbrains.")) writeObject(value, fields, depth) else mapper.valueToTree(value)
    }

    @Suppress("UNCHECKED_CAST")
    private fun writeObject(value: Any, fields: Fields?, depth: Int) = nodes.objectNode().also { o ->
        val readable = readable(value::class)
        for (name in fields?.keys?.filter { it in readable } ?: readable.keys) {
            try {
                val v = readable.getValue(name)(value)
                if (v !is XdEntity) o.set<JsonNode>(name, write(v, if (fields != null) fields[name] as Fields? ?: ID_ONLY else null, depth + 1))
            } catch (e: Throwable) {
                logger.debug { "${value.javaClass.simpleName}.$name not written: $e" }
            }
        }
        if (value is Entity) o.put(TYPE, getTypeId(value.javaClass))
    }

    /** Public properties and getX() functions by name, without @JsonIgnore ones and the Xd entity. */
    fun readable(kClass: KClass<*>): Map<String, (Any) -> Any?> = readableCache.getOrPut(kClass) {
        val ignored = (kClass.allSuperclasses + kClass).flatMap { c ->
            runCatching { c.memberProperties }.getOrDefault(emptyList())
                .filter { p -> (p.annotations + p.getter.annotations + (p.javaField?.annotations?.toList() ?: emptyList())).any { it is JsonIgnore } }
                .map { it.name }
        }.toSet() + "xdEntity"
        val result = LinkedHashMap<String, (Any) -> Any?>()
        kClass.memberProperties.filter { it.visibility == KVisibility.PUBLIC && it.name !in ignored }
            .forEach { p -> p.isAccessible = true; result[p.name] = { p.getter.call(it) } }
        kClass.memberFunctions.filter { f ->
            f.visibility == KVisibility.PUBLIC && f.parameters.size == 1 && Regex("get[A-Z].*").matches(f.name)
        }.forEach { f -> f.isAccessible = true; f.name.removePrefix("get").replaceFirstChar { it.lowercase() }.let { n -> if (n !in result && n !in ignored) result[n] = { f.call(it) } } }
        result
    }

    /** A detached wrapper of the class (or of its subclass named by `$type`) holding every sent field. */
    fun read(type: Class<*>, node: JsonNode): Any? {
        if (node.isNull) return null
        if (!Entity::class.java.isAssignableFrom(type)) return mapper.treeToValue(node, type)
        if (!node.isObject) throw BadRequestException("An object of ${getTypeId(type)} expected")
        val clazz = node.get(TYPE)?.asText()?.let { name ->
            entityClasses.firstOrNull { type.isAssignableFrom(it) && getTypeId(it) == name } ?: throw BadRequestException("Unknown \$type $name")
        } ?: type
        val entity = try {
            clazz.getDeclaredConstructor().also { it.isAccessible = true }.newInstance() as Entity
        } catch (e: ReflectiveOperationException) {
            throw BadRequestException("${getTypeId(clazz)} can't be sent")
        }
        entity.detach()
        val properties = clazz.kotlin.memberProperties.associateBy { it.name }
        node.fields().forEach { (name, value) ->
            if (name != TYPE) entity.send(name, properties[name]?.let { convert(it.returnType, value) } ?: mapper.treeToValue(value, Any::class.java))
        }
        return entity
    }

    private fun convert(type: KType, node: JsonNode): Any? {
        if (node.isNull) return null
        val erasure = type.jvmErasure
        if (erasure.isSubclassOf(Entity::class)) return read(erasure.java, node)
        if (erasure.isSubclassOf(Iterable::class) && node.isArray) {
            val element = type.arguments.firstOrNull()?.type ?: return mapper.treeToValue(node, Any::class.java)
            val list = node.map { convert(element, it) }
            return if (erasure.isSubclassOf(Set::class)) list.toSet() else list
        }
        return mapper.readerFor(mapper.typeFactory.constructType(type.javaType)).readValue<Any?>(node)
    }
}

/** The Jersey provider of that JSON; `?fields=` picks the properties written (errors are written whole). */
@Provider
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class EntityJsonProvider : MessageBodyWriter<Any>, MessageBodyReader<Any> {
    @Context
    private var uriInfo: UriInfo? = null

    private val plain = listOf(String::class.java, ByteArray::class.java, InputStream::class.java, java.io.File::class.java,
        javax.ws.rs.core.StreamingOutput::class.java, java.io.Reader::class.java)

    override fun isWriteable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType) =
        mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE) && plain.none { it.isAssignableFrom(type) }

    override fun writeTo(t: Any, type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType,
                         httpHeaders: MultivaluedMap<String, Any>?, entityStream: OutputStream) {
        val fields = runCatching { uriInfo?.queryParameters?.getFirst("fields") }.getOrNull()
        EntityJson.mapper.writeValue(entityStream, EntityJson.write(t, if (t is ApiError) null else EntityJson.parseFields(fields)))
    }

    override fun isReadable(type: Class<*>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType) =
        mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE) && Entity::class.java.isAssignableFrom(type)

    override fun readFrom(type: Class<Any>, genericType: Type?, annotations: Array<out Annotation>?, mediaType: MediaType,
                          httpHeaders: MultivaluedMap<String, String>?, entityStream: InputStream): Any {
        val node = try {
            EntityJson.mapper.readTree(entityStream)
        } catch (e: JsonProcessingException) {
            throw BadRequestException("Malformed JSON: ${e.originalMessage}")
        }
        return EntityJson.read(type, node ?: NullNode.instance) ?: throw BadRequestException("No ${getTypeId(type)} sent")
    }
}
