// Stand-in for the host IDE's Kotlin facet settings view over the workspace entity.
package org.jetbrains.kotlin.idea.serialization

import org.jetbrains.kotlin.cli.common.arguments.CommonCompilerArguments
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments
import org.jetbrains.kotlin.config.CompilerSettings
import org.jetbrains.kotlin.idea.workspaceModel.KotlinSettingsEntityBuilder
import org.jetbrains.kotlin.platform.TargetPlatform

class KotlinFacetSettingsWorkspaceModel(private val entity: KotlinSettingsEntityBuilder) {
  var targetPlatform: TargetPlatform?
    get() = entity.targetPlatform
    set(value) { entity.targetPlatform = value }
  var compilerSettings: CompilerSettings?
    get() = entity.compilerSettings
    set(value) { entity.compilerSettings = value }
  var compilerArguments: CommonCompilerArguments?
    get() = entity.compilerArguments
    set(value) { entity.compilerArguments = value }
}

fun KotlinFacetSettingsWorkspaceModel.updateCompilerArguments(block: CommonCompilerArguments.() -> Unit) {
  compilerArguments = (compilerArguments ?: K2JVMCompilerArguments()).apply(block)
}
