// Stand-in of the host's captcha: set up only when both keys are system properties; it checks a token's signature itself.
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@Component("captchaService")
class CaptchaService {
    private val usedNonces = ConcurrentHashMap.newKeySet<String>()

    val captchaPublicKey: String? get() = System.getProperty("captcha.publicKey")?.takeIf { it.isNotBlank() }
    private val captchaPrivateKey: String? get() = System.getProperty("captcha.privateKey")?.takeIf { it.isNotBlank() }

    fun isCaptchaSetUp(): Boolean = captchaPublicKey != null && captchaPrivateKey != null

    /** A token is "<nonce>.<hex HMAC-SHA256 of the nonce under the private key>" and is good once. */
    fun validate(token: String?) {
        val key = captchaPrivateKey ?: throw CaptchaAuthException("Captcha is not set up")
        val nonce = token?.substringBeforeLast('.', "").orEmpty()
        val signature = token?.substringAfterLast('.').orEmpty()
        if (nonce.isEmpty() || !MessageDigest.isEqual(sign(key, nonce).toByteArray(), signature.toByteArray())) {
            throw CaptchaAuthException("Invalid captcha token")
        }
        if (!usedNonces.add(nonce)) throw CaptchaAuthException("Captcha token already used")
    }

    private fun sign(key: String, nonce: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(nonce.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

val reCaptcha: CaptchaService
    get() = ServiceLocator.getBean("captchaService") as CaptchaService
