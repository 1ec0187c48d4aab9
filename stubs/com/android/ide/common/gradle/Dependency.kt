// Stand-in for the host IDE's Gradle dependency notation: group:name[:version].
package com.android.ide.common.gradle

data class Dependency(val group: String?, val name: String, val version: String?) {
  override fun toString() = listOfNotNull(group, name, version).joinToString(":")

  companion object {
    @JvmStatic
    fun parse(notation: String): Dependency {
      val parts = notation.trim().split(':')
      // Everything after the second colon stays in the version string here, so "g:a:1.0:jdk8" gets
      // version "1.0:jdk8", whereas the library splits off a classifier.
      return when (parts.size) {
        1 -> Dependency(null, parts[0], null)
        2 -> Dependency(parts[0], parts[1], null)
        else -> Dependency(parts[0], parts[1], parts.drop(2).joinToString(":").ifEmpty { null })
      }
    }
  }
}
