// Stand-in of the host's signed links: an HMAC-SHA256 over user, entity and expiry (key: setting signing.key, else random per run).
package jetbrains.youtrack.security

import jetbrains.youtrack.api.misc.SignatureDuration
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class MalformedSignatureException(message: String) : RuntimeException(message)

@Component("entitySigningService")
class EntitySigningService {
    data class EntitySignInfo<out T : XdEntity>(val user: XdUser, val entity: T?)

    private val key: ByteArray = System.getProperty("signing.key")?.toByteArray()
        ?: ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** A token naming the user and the entity, valid for the duration. */
    fun newSign(user: XdUser, entity: XdEntity, duration: SignatureDuration): String {
        val payload = "${user.xdId}:${entity.xdId}:${systemTimeService.getNow() + duration.millis}"
        return encode(payload.toByteArray()) + "." + encode(mac(payload))
    }

    /** The signed user and entity (null when deleted); a forged, expired or deleted user's token is malformed. */
    fun <T : XdEntity> parseSign(sign: String, type: XdEntityType<T>): EntitySignInfo<T> {
        val (userId, entityId, expires) = verify(sign)
        if (expires.toLong() < systemTimeService.getNow()) throw MalformedSignatureException("The signature has expired")
        val user = XdUser.tryFindById(userId) ?: throw MalformedSignatureException("The signed user no longer exists")
        return EntitySignInfo(user, type.tryFindById(entityId))
    }

    /** The signed user and entity of a genuine token, expired or not, each null when deleted. */
    fun <T : XdEntity> parseExpiredOrDeletedUserSignature(sign: String, type: XdEntityType<T>): Pair<XdUser?, T?> {
        val (userId, entityId) = verify(sign)
        return XdUser.tryFindById(userId) to type.tryFindById(entityId)
    }

    private fun verify(sign: String): List<String> {
        val parts = sign.split('.')
        val decoded = parts.map { runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull() }
        val payload = decoded.firstOrNull()?.let { String(it) }
        if (parts.size != 2 || payload == null || decoded[1] == null || !MessageDigest.isEqual(mac(payload), decoded[1])) {
            throw MalformedSignatureException("The signature is not valid")
        }
        return payload.split(':').takeIf { it.size == 3 } ?: throw MalformedSignatureException("The signature is not valid")
    }

    private fun mac(payload: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(payload.toByteArray())

    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

val entitySigningService: EntitySigningService get() = ServiceLocator.getBean("entitySigningService") as EntitySigningService
