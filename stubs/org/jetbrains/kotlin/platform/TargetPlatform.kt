// Stand-in for the host IDE's Kotlin target platform.
package org.jetbrains.kotlin.platform

data class TargetPlatform(val name: String)
