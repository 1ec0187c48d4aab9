/*
 * Adds `#include <jni.h>` to a C/C++ file that has no JNI header, and returns true only when it
 * edited the file.
 */
package com.android.tools.ndk.jni.completion

import com.android.tools.ndk.jni.utils.hasJniHeader
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil

object UnimplementedJniMethodStubProvider {
  @JvmStatic
  fun insertJniHeaderIfNeeded(ocFile: OCFile): Boolean {
    if (ocFile.hasJniHeader()) return false
    // The insertion point is just past the newline of the last #include line, or 0 when the file
    // has none.
    val offset = Regex("(?m)^#include.*\n").findAll(ocFile.text).lastOrNull()?.range?.let { it.last + 1 } ?: 0
    OCChangeUtil.changeText(ocFile.project, ocFile, offset, 0, "#include <jni.h>\n", false)
    return true
  }
}
