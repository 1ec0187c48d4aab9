// Stand-in for the host IDE's Android notifications: only what this plug-in calls.
package com.android.tools.idea.project

import com.intellij.openapi.project.Project
import java.util.WeakHashMap
import javax.swing.JFrame

object AndroidNotification {
  val fallbackDestinations: MutableMap<Project, JFrame> = WeakHashMap()

  fun setFallbackNotificationDestination(project: Project, frame: JFrame) {
    synchronized(fallbackDestinations) { fallbackDestinations[project] = frame }
  }
}
