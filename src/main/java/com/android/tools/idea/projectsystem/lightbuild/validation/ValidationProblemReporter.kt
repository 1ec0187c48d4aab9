/*
 * Collects every reported problem in report order, so callers can read problems after validation.
 * hasErrors is recomputed from the list on each read.
 */
package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.notification.NotificationAction

class ValidationProblemReporter : ProblemReporter {
    val problems = mutableListOf<ValidationProblem>()
    override val hasErrors: Boolean get() = problems.any { it.severity == Severity.ERROR }

    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?,
    ) {
        // detail1 becomes the problem's notification action only if it is a NotificationAction;
        // any other detail1 and all of detail2 are dropped.
        val action = detail1 as? NotificationAction
        problems.add(ValidationProblem(id, severity, message, cause, location, action))
    }
}
