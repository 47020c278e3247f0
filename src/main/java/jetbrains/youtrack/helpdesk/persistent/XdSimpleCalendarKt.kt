/*
 * Gives workflow code access to the Calendar24x7 entity through an extension on its companion.
 */
@file:JvmName("XdSimpleCalendarKt")

package jetbrains.youtrack.helpdesk.persistent

import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.annotations.ApiVisualIgnore

/**
 * Returns whatever the companion's get() yields, and the annotations list it in the workflow API
 * scope.
 */
@ApiMethod(ApiScope.WORKFLOW)
@ApiDoc("Returns an instance of a Calendar24x7 entity.")
@ApiDocReturns("Returns an instance of a Calendar24x7 entity.")
@ApiVisualIgnore
fun XdCalendar24x7.Companion.instance() = get()
