// Stand-in for the host IDE's file change events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val requestor: Any?, val file: VirtualFile?) {
  /**
   * A create event without a file gets an empty path here; the platform builds its path from
   * parent and name.
   */
  val path: String get() = file?.path ?: ""
  override fun toString() = "${javaClass.simpleName}[$path]"
}

class VFileContentChangeEvent(requestor: Any?, file: VirtualFile) : VFileEvent(requestor, file)
class VFileCreateEvent(requestor: Any?, file: VirtualFile?) : VFileEvent(requestor, file)
class VFileDeleteEvent(requestor: Any?, file: VirtualFile) : VFileEvent(requestor, file)
