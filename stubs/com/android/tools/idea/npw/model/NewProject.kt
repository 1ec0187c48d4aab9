// Stand-in for the host IDE's new-project wizard: the registered template renderer strategies render a project and a module template.
package com.android.tools.idea.npw.model

import com.android.tools.idea.sdk.IdeSdks
import com.android.tools.idea.templates.recipe.RenderingContext
import com.android.tools.idea.wizard.template.ModuleTemplateData
import com.android.tools.idea.wizard.template.ProjectTemplateData
import com.android.tools.idea.wizard.template.RecipeExecutor
import com.android.tools.idea.wizard.template.Template
import com.android.tools.idea.wizard.template.TemplateData
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.io.File

interface TemplateRendererStrategy {
  val id: String
  val displayName: String
  val generateStandardAndroidModuleFiles: Boolean
  fun isOpenImmediate(): Boolean
  fun isProjectApplicable(project: Project): Boolean
  fun isTemplateApplicable(template: Template): Boolean
  fun createRecipeExecutor(context: RenderingContext): RecipeExecutor
  fun createProject(projectName: String, projectBaseDirectory: File): Project
  fun initializeProject(project: Project)
  fun syncProject(project: Project)

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<TemplateRendererStrategy>("com.android.tools.idea.npw.templateRendererStrategy")
  }
}

class NewProjectResult(val project: Project, val strategy: TemplateRendererStrategy, val files: Set<File>)

object NewProjectModel {
  const val KOTLIN_VERSION = "2.2.21"

  @JvmStatic
  fun createProject(projectDir: File, projectName: String, packageName: String, template: Template): NewProjectResult {
    val strategy = TemplateRendererStrategy.EP_NAME.extensionList.firstOrNull { it.isTemplateApplicable(template) }
      ?: throw IllegalStateException("No registered template renderer accepts '${template.name}'")
    projectDir.mkdirs()
    val project = strategy.createProject(projectName, projectDir)
    strategy.initializeProject(project)
    val projectData = ProjectTemplateData(projectDir, packageName, KOTLIN_VERSION, IdeSdks.getInstance().androidSdkPath)
    val moduleData = ModuleTemplateData(projectData, File(projectDir, "app"), "app", packageName, true, null)
    val files = render(strategy, project, projectData, "New Project") {} + render(strategy, project, moduleData, template.name, template.recipe)
    strategy.syncProject(project)
    return NewProjectResult(project, strategy, files)
  }

  private fun render(strategy: TemplateRendererStrategy, project: Project, data: TemplateData, commandName: String, recipe: RecipeExecutor.(TemplateData) -> Unit): Set<File> {
    val moduleData = data as? ModuleTemplateData
    val projectData = moduleData?.projectTemplateData ?: data as ProjectTemplateData
    val context = RenderingContext(project, moduleData, projectData, moduleData?.rootDir ?: projectData.rootDir, data, commandName)
    strategy.createRecipeExecutor(context).apply {
      if (moduleData != null && strategy.generateStandardAndroidModuleFiles) {
        save("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\">\n  <application android:label=\"${moduleData.name}\" />\n</manifest>", File(moduleData.rootDir, "src/main/AndroidManifest.xml"))
      }
      recipe(data)
      applyChanges()
    }
    return context.targetFiles
  }
}
