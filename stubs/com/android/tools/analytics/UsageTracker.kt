// Stand-in for the host IDE's analytics tracker: events go to the log (System.err) and the last ones are kept.
package com.android.tools.analytics

import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.JvmDetails
import com.intellij.openapi.project.Project

object UsageTracker {
  private const val KEEP = 100
  private val events = ArrayDeque<AndroidStudioEvent>()

  @JvmStatic
  val lastEvents: List<AndroidStudioEvent> get() = synchronized(events) { events.toList() }

  @JvmStatic
  fun log(builder: AndroidStudioEvent.Builder) {
    val event = builder.build()
    synchronized(events) {
      events.addLast(event)
      if (events.size > KEEP) events.removeFirst()
    }
    System.err.println("[analytics] $event")
  }

  @JvmStatic
  fun deinitialize() = synchronized(events) { events.clear() }
}

object UsageTrackerUtils {
  /**
   * The project id is the plain hex hashCode of the base path or name, without the salted
   * anonymizing that the host's helper applies.
   */
  @JvmStatic
  fun withProjectId(builder: AndroidStudioEvent.Builder, project: Project): AndroidStudioEvent.Builder =
    builder.setProjectId(Integer.toHexString((project.basePath ?: project.name).hashCode()))
}

object CommonMetricsData {
  @JvmStatic
  fun getJvmDetails() = JvmDetails()
}
