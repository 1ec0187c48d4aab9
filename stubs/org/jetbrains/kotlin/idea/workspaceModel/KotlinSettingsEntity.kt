// Stand-in for the host IDE's Kotlin facet workspace entity: the settings a module's Kotlin facet keeps.
package org.jetbrains.kotlin.idea.workspaceModel

import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import org.jetbrains.kotlin.cli.common.arguments.CommonCompilerArguments
import org.jetbrains.kotlin.config.CompilerSettings
import org.jetbrains.kotlin.config.KotlinModuleKind
import org.jetbrains.kotlin.platform.TargetPlatform

/**
 * Of the constructor arguments, only moduleId, name, isTestModule and kind are kept here, where
 * the real entity stores each; entity and builder are also one mutable class.
 */
class KotlinSettingsEntity(
  val moduleId: ModuleId, val name: String, sourceRoots: List<String>, configFiles: List<String>, useProjectSettings: Boolean,
  implementedModules: List<String>, dependsOnModules: List<String>, visibleModules: Set<String>, outputPaths: List<String>,
  val isTestModule: Boolean, externalProjectId: String, isHmppEnabled: Boolean, pureKotlinSourceFolders: List<String>,
  val kind: KotlinModuleKind, compilerPlugins: List<String>, version: Int, flushNeeded: Boolean, override val entitySource: EntitySource,
  init: KotlinSettingsEntityBuilder.() -> Unit = {},
) : WorkspaceEntity {
  var module: ModuleEntityBuilder? = null
  var targetPlatform: TargetPlatform? = null
  var compilerSettings: CompilerSettings? = null
  var compilerArguments: CommonCompilerArguments? = null

  init {
    init()
  }
}

typealias KotlinSettingsEntityBuilder = KotlinSettingsEntity
