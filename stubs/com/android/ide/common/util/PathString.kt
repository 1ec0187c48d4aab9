// Stand-in for the host IDE's path string.
package com.android.ide.common.util

data class PathString(val rawPath: String) {
  override fun toString() = rawPath
}
