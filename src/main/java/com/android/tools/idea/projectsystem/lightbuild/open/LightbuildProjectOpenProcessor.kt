/*
 * Lets the IDE open a directory that directly contains `project.lightbuild.yaml`, or that file
 * itself, as a Lightbuild project, but only while the lightbuild flag is on. `canOpenProject`
 * decides whether this processor applies. `openProjectAsync` then resolves the project directory
 * and creates `.idea` inside it under a write action. It then asks the project manager to open
 * that directory with a task bound to the Lightbuild project system.
 */
package com.android.tools.idea.projectsystem.lightbuild.open

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemService
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystemProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findOrCreateDirectory
import com.intellij.projectImport.ProjectOpenProcessor
import javax.swing.Icon

class LightbuildProjectOpenProcessor : ProjectOpenProcessor() {
  override val icon: Icon = AllIcons.Actions.IntentionBulb

  override val name: String
    get() = "Android Lightbuild"

  override fun canOpenProject(file: VirtualFile): Boolean {
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return false

    if (file.isDirectory) {
      // Only the directory's direct children are checked, so a marker file in a nested folder does
      // not make the directory openable.
      for (child in file.children) {
        if (child.name == "project.lightbuild.yaml") {
          return true
        }
      }
      return false
    }
    else {
      // Only files named exactly `project.lightbuild.yaml` are opened.
      return file.name == "project.lightbuild.yaml"
    }
  }

  override fun getIcon(file: VirtualFile): Icon? =
    icon

  override suspend fun openProjectAsync(virtualFile: VirtualFile, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
    // For a file, its parent is the project root, and `dir!!` requires that parent to exist.
    val dir = if (virtualFile.isDirectory) virtualFile else virtualFile.parent
    writeAction {
      // Creating a directory changes the virtual file system, so it must run inside `writeAction`;
      // an existing `.idea` is reused.
      dir!!.findOrCreateDirectory(".idea")
    }
    return ProjectManagerEx.getInstanceEx().openProjectAsync(
      dir.toNioPath(),
      ProjectSystemService.projectSystemOpenProjectTask(
        LightbuildProjectSystemProvider.ID, forceOpenInNewFrame, projectToClose
      )
    )
  }
}
