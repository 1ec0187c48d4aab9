// Stand-in for the host IDE's file utilities: only what this plug-in calls.
package com.android.utils

import java.io.File

object FileUtils {
  @JvmStatic
  fun isSameFile(file1: File, file2: File): Boolean =
    runCatching { file1.canonicalFile == file2.canonicalFile }.getOrDefault(file1.absoluteFile == file2.absoluteFile)
}
