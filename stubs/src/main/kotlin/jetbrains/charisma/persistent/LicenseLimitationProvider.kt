// Stand-in of the host's licence limits: counts the users that take a seat of a given type.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import org.springframework.stereotype.Component

@Component("licenseLimitationProvider")
class LicenseLimitationProvider {
    fun getUserCountForLicenseCheck(type: XdUserType): Int = XdUser.query(XdUser::type eq type).size()
}

val licenseLimitationProvider: LicenseLimitationProvider
    get() = ServiceLocator.getBean("licenseLimitationProvider") as LicenseLimitationProvider
