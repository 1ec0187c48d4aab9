@file:JvmName("LightbuildSchemaValidationServiceKt")

package com.android.tools.idea.projectsystem.lightbuild.validation

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.util.text.VersionComparatorUtil
import java.io.File

internal fun reportIfVersionIsTooNew(version: String?, reporter: ProblemReporter, file: File) {
  // A config without a version is not checked.
  if (version == null) return
  // Versions equal to or older than the supported maximum pass. Newer ones, such as a later alpha,
  // produce an error.
  if (VersionComparatorUtil.compare(version, "0.0.10-alpha01") <= 0) return

  // The action opens the Android Studio download page and expires the notification that showed it.
  val updateAction = object : NotificationAction("Update Android Studio") {
    override fun actionPerformed(event: AnActionEvent, notification: Notification) {
      BrowserUtil.browse("https://developer.android.com/studio")
      notification.expire()
    }
  }

  reporter.report(
    "InvalidConfiguration",
    Severity.ERROR,
    "This project requires Lightbuild version $version, but the current Android Studio only supports up to 0.0.10-alpha01. Please update Android Studio.",
    location = ProblemLocation(file),
    detail1 = updateAction
  )
}
