// Stand-in for the host IDE's bulk file listeners.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
  fun before(events: List<VFileEvent>) {}
  fun after(events: List<VFileEvent>) {}
}

interface BulkFileListenerBackgroundable : BulkFileListener
