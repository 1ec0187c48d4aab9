/*
 * Per-project service holding the project files named jni.h, collected through projectFiles on the
 * first read of jniHeaders and reused on every later read.
 */
package com.android.tools.ndk.sync

import com.android.tools.ndk.projectFiles
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class NativeHeaderDirCache(private val project: Project) {
  val jniHeaders: List<VirtualFile> by lazy { project.projectFiles { it.name == "jni.h" } }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): NativeHeaderDirCache = project.getService(NativeHeaderDirCache::class.java)
  }
}
