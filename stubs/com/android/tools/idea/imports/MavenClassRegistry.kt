// Stand-in for the host IDE's Maven class registry: coordinates (group:artifact:version lines) come from the file named by system property maven.class.registry.file.
package com.android.tools.idea.imports

import java.io.File

class MavenClassRegistry(val coordinates: List<Coordinate>) {
  data class Coordinate(val groupId: String, val artifactId: String, val version: String)
}

class MavenClassRegistryManager private constructor() {
  fun tryGetMavenClassRegistry(): MavenClassRegistry? {
    val file = System.getProperty("maven.class.registry.file")?.let { File(it) }?.takeIf { it.isFile } ?: return null
    return MavenClassRegistry(file.readLines().mapNotNull { line ->
      line.trim().split(':').takeIf { it.size == 3 && it.none(String::isBlank) }?.let { (g, a, v) -> MavenClassRegistry.Coordinate(g, a, v) }
    })
  }

  companion object {
    private val INSTANCE = MavenClassRegistryManager()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}
