// Stand-in for the host IDE's jar reader used by class loading for previews.
package com.android.tools.idea.rendering.classloading.loaders

import com.intellij.openapi.project.Project
import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipFile

class JarManager {
  fun loadFileFromJar(jarPath: Path, entryPath: String): ByteArray? = try {
    ZipFile(jarPath.toFile()).use { zip -> zip.getEntry(entryPath)?.let { entry -> zip.getInputStream(entry).use { it.readBytes() } } }
  } catch (e: IOException) {
    null
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JarManager = project.getService(JarManager::class.java)
  }
}
