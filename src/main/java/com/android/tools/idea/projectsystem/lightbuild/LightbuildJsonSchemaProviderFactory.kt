/*
 * Provides JSON schemas for Lightbuild YAML files to the IDE's JSON schema support, but only while
 * the Lightbuild flag is enabled. Each of the two provider objects matches exactly one file name.
 * Each loads its schema from a classpath resource named after that file plus ".schema.json".
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.flags.StudioFlags
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType

/**
 * Registers custom JSON schemas for Lightbuild project and module files.
 */
class LightbuildJsonSchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<JsonSchemaFileProvider> {
    // The flag is read on every call, so while it is off no schema applies to any file.
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return emptyList()
    return listOf(
        LightbuildProjectSchemaProvider,
        LightbuildModuleSchemaProvider
    )
  }

  object LightbuildProjectSchemaProvider : JsonSchemaFileProvider {
    /**
     * This is an exact name match, so a file with any other name, including lightbuild.yaml, gets
     * no schema from this provider.
     */
    override fun isAvailable(file: VirtualFile) = file.name == "project.lightbuild.yaml"
    override fun getName() = "Lightbuild Project JSON Schema"
    override fun getSchemaFile(): VirtualFile? {
      // If the resource is missing from the classpath, null is returned and the file gets no
      // schema.
      val url = javaClass.classLoader.getResource("project.lightbuild.yaml.schema.json")
      return if (url != null) VfsUtil.findFileByURL(url) else null
    }

    override fun getSchemaType() = SchemaType.embeddedSchema
  }

  object LightbuildModuleSchemaProvider : JsonSchemaFileProvider {
    /**
     * Equality, not a suffix check, so project.lightbuild.yaml is not matched here and receives
     * only the project schema.
     */
    override fun isAvailable(file: VirtualFile) = file.name == "lightbuild.yaml"
    override fun getName() = "Lightbuild Module JSON Schema"
    override fun getSchemaFile(): VirtualFile? {
      val url = javaClass.classLoader.getResource("lightbuild.yaml.schema.json")
      return if (url != null) VfsUtil.findFileByURL(url) else null
    }

    override fun getSchemaType() = SchemaType.embeddedSchema
  }
}
