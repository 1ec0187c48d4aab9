// Stand-in for the host IDE's workspace model file URLs.
package com.intellij.platform.workspace.storage.url

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class VirtualFileUrl internal constructor(val url: String) {
  val presentableUrl: String get() = url.substringAfter("://").removeSuffix("!/")
  val virtualFile: VirtualFile? get() = if (url.startsWith("file://")) LocalFileSystem.getInstance().findFileByPath(presentableUrl) else null
  override fun toString() = url
}

class VirtualFileUrlManager {
  private val urls = ConcurrentHashMap<String, VirtualFileUrl>()
  fun getOrCreateFromUrl(uri: String): VirtualFileUrl = urls.computeIfAbsent(uri) { VirtualFileUrl(it) }
}
