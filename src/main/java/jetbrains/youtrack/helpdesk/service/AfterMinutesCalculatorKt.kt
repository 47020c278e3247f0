/*
 * Exposes the AfterMinutesCalculator bean, looked up by its lower-camel class name on every
 * access.
 */
@file:JvmName("AfterMinutesCalculatorKt")

package jetbrains.youtrack.helpdesk.service

import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

val afterMinutesCalculator: AfterMinutesCalculator get() =
    ServiceLocator.getBean(AfterMinutesCalculator::class.java.simpleName.replaceFirstChar { it.lowercase(Locale.ROOT) }) as AfterMinutesCalculator
