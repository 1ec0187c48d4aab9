// Stand-in for the host IDE's template API: template data, the recipe executor interface and a template resource lookup.
package com.android.tools.idea.wizard.template

import com.android.sdklib.AndroidVersion
import com.intellij.openapi.module.Module
import java.io.File
import java.net.URL

enum class FormFactor { Mobile, Wear, Tv, Automotive, Generic }

enum class TemplateFlag { NewProjectAgent }

enum class SourceSetType { MAIN, TEST, ANDROID_TEST }

data class ApiVersion(val apiLevel: Int)

data class ApiTemplateData(val buildApi: ApiVersion, val targetApi: ApiVersion, val minApi: ApiVersion)

sealed class TemplateData

data class ProjectTemplateData(val rootDir: File, val applicationPackage: String?, val kotlinVersion: String, val sdkDir: File?) : TemplateData()

data class ModuleTemplateData(
  val projectTemplateData: ProjectTemplateData,
  val rootDir: File,
  val name: String,
  val packageName: String,
  val isNewModule: Boolean,
  val apis: ApiTemplateData?,
) : TemplateData()

/**
 * In Android Studio's template API, Template is an interface with many more members, such as
 * widgets, constraints and a thumbnail; this stub is a plain class with only a name, form factor,
 * flags and recipe.
 */
class Template(val name: String, val formFactor: FormFactor, val flags: Set<TemplateFlag>, val recipe: RecipeExecutor.(TemplateData) -> Unit)

interface RecipeExecutor {
  fun save(source: String, to: File)
  fun append(source: String, to: File)
  fun mergeXml(source: String, to: File)
  fun createDirectory(at: File)
  fun copy(from: File, to: File)
  fun open(file: File)
  fun applyPlugin(plugin: String, revision: String?, minRev: String? = null)
  fun addPlugin(pluginId: String, classpath: String)
  fun addPlugin(pluginId: String, classpathModule: String, version: String)
  fun applyPluginInModule(plugin: String, module: Module, revision: String?, minRev: String? = null)
  fun applyPluginWithClasspathInModule(pluginId: String, module: Module, classpathModule: String, version: String)
  fun addClasspathDependency(mavenCoordinate: String, minRev: String? = null, forceAdding: Boolean = false)
  fun addDependency(
    mavenCoordinate: String,
    configuration: String = "implementation",
    minRev: String? = null,
    moduleDir: File? = null,
    toBase: Boolean = false,
    sourceSetName: String? = null,
  )
  fun addModuleDependency(configuration: String, moduleName: String, toModule: File)
  fun addPlatformDependency(mavenCoordinate: String, configuration: String = "implementation", enforced: Boolean = false)
  fun addFileDependency(file: String, configuration: String)
  fun addProjectGradleProperty(propertyName: String, textToAdd: String)
  fun addSourceSet(type: SourceSetType, name: String, dir: File)
  fun setExtVar(name: String, value: String)
  fun getExtVar(name: String, valueIfNotFound: String): String
  fun getClasspathDependencyVarName(mavenCoordinate: String, valueIfNotFound: String): String
  fun getDependencyVarName(mavenCoordinate: String, valueIfNotFound: String): String
  fun addIncludeToSettings(moduleName: String)
  fun addJourneysTestSuite(testSuiteName: String, targetVariant: String?)
  fun setBuildFeature(name: String, value: Boolean)
  fun setViewBinding(value: Boolean)
  fun setCppOptions(cppFlags: String, cppPath: String, cppVersion: String)
  @Deprecated("Use setJavaKotlinCompileOptions instead")
  fun requireJavaVersion(version: String, kotlinSupport: Boolean = false)
  fun setJavaKotlinCompileOptions(isKotlin: Boolean, moduleDir: File? = null)
  fun addDynamicFeature(name: String, toModule: File)
  suspend fun getJavaVersion(defaultVersion: String): String
  fun useLibrary(name: String)
  fun addCompileSdk(androidVersion: AndroidVersion, isKotlinMultiplatform: Boolean, isDeclarative: Boolean)
  fun applyChanges()
}

const val SKIP_LINE = "\$SKIP_LINE\$"

fun String.withoutSkipLines(): String = lines().filterNot { it.contains(SKIP_LINE) }.joinToString("\n")

fun findResource(templateClass: Class<*>, file: File): URL =
  templateClass.getResource(file.invariantSeparatorsPath) ?: throw IllegalArgumentException("Template resource not found: $file")
