package com.android.tools.ndk.jni.utils

import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.openapi.project.Project

class JniUsageEventReporter(project: Project, inspectionType: JniInspectionEvent.JniInspectionType) {
  init {
    project.reportJniUsage(inspectionType)
  }
}
