/*
 * Holds one problem reported during lightbuild validation, where a null location means there is no
 * file position and notificationAction is an optional extra notification button.
 */
package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.notification.NotificationAction

data class ValidationProblem(
    val id: String,
    val severity: Severity,
    val message: String,
    val cause: Throwable?,
    val location: ProblemLocation?,
    val notificationAction: NotificationAction? = null
)
