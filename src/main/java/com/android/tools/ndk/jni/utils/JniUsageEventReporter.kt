package com.android.tools.ndk.jni.utils

import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

/** Reports that an inspection ran; the usage event goes out once per project and inspection type. */
class JniUsageEventReporter(project: Project, inspectionType: JniInspectionEvent.JniInspectionType) {
  init {
    val reported = synchronized(project) {
      project.getUserData(REPORTED) ?: mutableSetOf<JniInspectionEvent.JniInspectionType>().also { project.putUserData(REPORTED, it) }
    }
    if (synchronized(reported) { reported.add(inspectionType) }) project.reportJniUsage(inspectionType)
  }

  private companion object {
    val REPORTED = Key.create<MutableSet<JniInspectionEvent.JniInspectionType>>("JNI_USAGE_REPORTED")
  }
}
