// Stand-in for the host IDE's local file system, its change events and its helpers: only what this plug-in calls.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.BulkFileListenerBackgroundable
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.io.File
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class LocalFileSystem private constructor() {
  private val files = ConcurrentHashMap<String, VirtualFile>()
  /** The names each known folder held when first looked up, plus the files reported created in it since: only a file not among them is new. */
  private val read = ConcurrentHashMap<String, Set<String>>()
  private class LocalVirtualFile(file: File) : VirtualFile(file)

  private fun key(file: File) = file.absoluteFile.toPath().normalize().toFile()

  fun findFileByIoFile(file: File): VirtualFile? {
    val f = key(file)
    if (!f.exists()) return null
    return files.computeIfAbsent(f.path) { if (f.isDirectory) read[f.path] = f.list().orEmpty().toSet(); LocalVirtualFile(f) }
  }

  fun findFileByPath(path: String): VirtualFile? = findFileByIoFile(File(path))
  fun findFileByNioFile(path: Path): VirtualFile? = findFileByIoFile(path.toFile())

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? {
    val f = key(file)
    val known = files[f.path]
    if (known != null) { known.refresh(false, false); return findFileByIoFile(f) }
    val found = findFileByIoFile(f) ?: return null
    val names = f.parentFile?.let { read[it.path] }
    if (names != null && f.name !in names) {
      read[f.parentFile.path] = names + f.name
      VirtualFileManager.fire(listOf(VFileCreateEvent(null, found)))
    }
    return found
  }

  fun refreshAndFindFileByPath(path: String): VirtualFile? = refreshAndFindFileByIoFile(File(path))

  companion object {
    private val instance = LocalFileSystem()
    @JvmStatic fun getInstance(): LocalFileSystem = instance
  }
}

class VirtualFileManager private constructor() {
  fun findFileByUrl(url: String): VirtualFile? =
    if (url.startsWith("file://")) LocalFileSystem.getInstance().findFileByPath(url.removePrefix("file://")) else null

  fun findFileByNioPath(path: Path): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(path)

  companion object {
    @JvmField val VFS_CHANGES = Topic("VFS changes", BulkFileListener::class.java)
    @JvmField val VFS_CHANGES_BG = Topic("VFS changes (background)", BulkFileListenerBackgroundable::class.java)
    private val instance = VirtualFileManager()
    @JvmStatic fun getInstance(): VirtualFileManager = instance

    @JvmStatic fun fire(events: List<VFileEvent>) {
      val app = ApplicationManager.getApplication()
      val buses = listOf(app.getMessageBus()) + ProjectManager.getInstance().getOpenProjects().filter { !it.isDisposed() }.map { it.getMessageBus() }
      // Only after() is published here, once the change is already made; the IDE also sends
      // before() ahead of it.
      buses.forEach { it.syncPublisher(VFS_CHANGES).after(events) }
      app.executeOnPooledThread { buses.forEach { it.syncPublisher(VFS_CHANGES_BG).after(events) } }
    }
  }
}

object VfsUtilCore {
  @JvmStatic fun pathToUrl(path: String): String = "file://" + path.replace(File.separatorChar, '/')
  @JvmStatic fun urlToPath(url: String): String = url.substringAfter("://").removeSuffix("!/")
  @JvmStatic fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    (!strict && ancestor.path == file.path) || file.path.startsWith(ancestor.path.removeSuffix("/") + "/")
}

object VfsUtil {
  /**
   * Non-file URLs, such as jar ones, give null here, unlike the IDE.
   */
  @JvmStatic fun findFileByURL(url: URL): VirtualFile? =
    if (url.protocol == "file") LocalFileSystem.getInstance().findFileByIoFile(File(url.toURI())) else null

  @JvmStatic fun collectChildrenRecursively(root: VirtualFile): List<VirtualFile> =
    listOf(root) + root.children.flatMap { if (it.isDirectory) collectChildrenRecursively(it) else listOf(it) }
}

fun VirtualFile.findOrCreateDirectory(relativePath: String): VirtualFile =
  relativePath.split('/').filter { it.isNotEmpty() && it != "." }.fold(this) { dir, name ->
    dir.findChild(name)?.also { check(it.isDirectory) { "$it is not a directory" } } ?: dir.createChildDirectory(null, name)
  }

fun VirtualFile.findOrCreateFile(relativePath: String): VirtualFile {
  val dir = if ('/' in relativePath) findOrCreateDirectory(relativePath.substringBeforeLast('/')) else this
  val name = relativePath.substringAfterLast('/')
  return dir.findChild(name) ?: dir.createChildData(null, name)
}
