// Stand-in for the Lightbuild tool's sync model (schema): the types and members this plug-in reads.
package org.lume.ide.api.model.schema

import java.io.File

class SyncInfo(
  val modules: List<ModuleInfo>,
  val libraries: List<LibraryInfo>,
  val androidLibraries: List<AndroidLibraryInfo>,
  val dependencyInfo: List<DependencyInfo>,
  val sdkInfo: SdkInfo?,
  val jdkInfo: JdkInfo?,
  val buildInfo: BuildInfo?,
  val projectLevelKotlinInfo: KotlinInfo?,
)

sealed interface ModuleInfo {
  val name: String
  val root: File
}

class SourceSetModuleInfo(override val name: String, override val root: File, val platformInfo: PlatformInfo,
                          val taskInfoList: List<TaskInfo>, val kotlinInfo: KotlinInfo?) : ModuleInfo

class HolderModuleInfo(override val name: String, override val root: File, val childModuleNames: List<String>) : ModuleInfo

class UnknownModuleInfo(override val name: String, val contentRoot: File) : ModuleInfo {
  override val root: File get() = contentRoot
}

sealed interface PlatformInfo

sealed interface AndroidPlatformInfo : PlatformInfo {
  class AppModuleInfo(val root: File, val apkPath: File, val applicationId: String, val sdkTargetHashString: String,
                      val debuggable: Boolean) : AndroidPlatformInfo
  class LibraryModuleInfo(val sources: AndroidSources, val namespace: String?) : AndroidPlatformInfo
  class TestModuleInfo(val sources: AndroidSources) : AndroidPlatformInfo
  sealed interface AndroidTestSuiteInfo : AndroidPlatformInfo {
    val sources: AndroidSources
    class DeviceTestInfo(override val sources: AndroidSources, val testApplicationId: String?) : AndroidTestSuiteInfo
    class HostTestInfo(override val sources: AndroidSources) : AndroidTestSuiteInfo
  }
}

sealed interface JvmPlatformInfo : PlatformInfo {
  class AppModuleInfo(val sources: JavaSources) : JvmPlatformInfo
  class LibraryModuleInfo(val sources: JavaSources) : JvmPlatformInfo
  class JvmTestSuiteInfo(val sources: JavaSources) : JvmPlatformInfo
}

class AndroidSources(val folder: File, val javaDirectories: File, val kotlinDirectories: File, val resDirectories: File,
                     val manifestFile: File, val sdkTargetHashString: String, val classesDirs: List<File>)

class JavaSources(val sourcesFolder: File, val javaDirectories: File, val kotlinDirectories: File, val resFolder: File)

class TaskInfo(val task: String, val isTest: Boolean, val outputFilePath: File?)

class DependencyInfo(val fromModuleName: String, val toTarget: DependencyTarget) {
  enum class Scope { COMPILE, RUNTIME }
  sealed interface DependencyTarget {
    val name: String
    val scope: Scope
    val exported: Boolean
    class Module(override val name: String, override val scope: Scope, override val exported: Boolean) : DependencyTarget
    class Library(override val name: String, override val scope: Scope, override val exported: Boolean) : DependencyTarget
    class AndroidLibrary(override val name: String, override val scope: Scope, override val exported: Boolean) : DependencyTarget
  }
}

class LibraryInfo(val name: String, val jarPath: File)

class AndroidLibraryInfo(val name: String, val compileJarFiles: List<File>, val folder: File, val manifest: File,
                         val resFolder: File, val assetsFolder: File, val symbolFile: File)

class SdkInfo(val homePath: File)

class JdkInfo(val homePath: File)

class KotlinInfo(val apiLevel: String?, val languageLevel: String?, val stdlibLibraryName: String?)

class BuildInfo(val lightbuildVersion: String)
