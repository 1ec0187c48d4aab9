// Stand-in for the host IDE's bundled Kotlin compiler plug-ins: jars under the host's home (system property idea.home.path).
package org.jetbrains.kotlin.idea.fir.extensions

import java.nio.file.Path

enum class KotlinK2BundledCompilerPlugins(private val jarName: String) {
  COMPOSE_COMPILER_PLUGIN("compose-compiler-plugin.jar");

  val bundledJarLocation: Path get() = Path.of(System.getProperty("idea.home.path", "."), "plugins", "Kotlin", "kotlinc", "lib", jarName)
}
