// Stand-in for the host IDE's feature flags: each flag reads a system property.
package com.android.tools.idea.flags

class Flag<T>(val property: String, private val default: T, private val parse: (String) -> T) {
  fun get(): T = System.getProperty(property)?.let(parse) ?: default
}

object StudioFlags {
  @JvmField val LIGHTBUILD_ENABLE = Flag("lightbuild.enable", true) { it.trim().toBoolean() }
}
