// Stand-in for the host IDE's Kotlin JVM platforms: only what this plug-in calls.
package org.jetbrains.kotlin.platform.jvm

import org.jetbrains.kotlin.platform.TargetPlatform

object JvmPlatforms {
  val defaultJvmPlatform = TargetPlatform("JVM")
}
