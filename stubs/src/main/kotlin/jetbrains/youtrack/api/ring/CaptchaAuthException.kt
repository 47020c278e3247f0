// Stand-in of the host's captcha failure: thrown when a captcha token does not check out.
package jetbrains.youtrack.api.ring

class CaptchaAuthException(message: String) : RuntimeException(message)
