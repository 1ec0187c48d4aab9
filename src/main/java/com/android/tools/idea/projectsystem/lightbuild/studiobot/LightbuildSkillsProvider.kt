/*
 * Supplies the agent with skills bundled as resources, only when the Lightbuild flag is on and the
 * project uses the Lightbuild project system. Every SKILL.md found at any depth under the resource
 * folder is parsed into a Skill from a built-in, IDE-scoped source.
 */
package com.android.tools.idea.projectsystem.lightbuild.studiobot

import com.android.tools.idea.flags.StudioFlags
import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.google.studiobot.agentsdk.skills.SkillParser
import com.google.studiobot.agentsdk.skills.SkillProvider
import com.google.studiobot.datamodel.config.ConfigScope
import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillFolder
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LightbuildSkillsProvider : SkillProvider {

  override suspend fun getSkills(project: Project): List<Skill> {
    if (!StudioFlags.LIGHTBUILD_ENABLE.get()) return emptyList()

    val system = ProjectSystemUtil.getProjectSystem(project)
    if (system !is LightbuildProjectSystem) return emptyList()

    // The resource lookup and recursive walk run on the IO dispatcher, off the caller's thread.
    return withContext(Dispatchers.IO) {
      val resourceRoot = LightbuildSkillsProvider::class.java.getResource("/skills/lightbuild")
      // A missing resource folder, or one the VFS cannot resolve, gives an empty list instead of
      // an error.
      val skillsRoot = resourceRoot?.let { VfsUtil.findFileByURL(it) } ?: return@withContext emptyList()
      val skills = VfsUtil.collectChildrenRecursively(skillsRoot).filter { !it.isDirectory && it.name == "SKILL.md" }
      val lightbuildSource = SkillSource(SkillFolder.BUILT_IN, ConfigScope.IDE)

      // Files the parser returns null for are dropped, so one malformed skill does not hide the
      // others.
      skills.mapNotNull { SkillParser.parseAndLog(it, lightbuildSource) }
    }
  }
}
