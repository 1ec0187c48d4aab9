// Stand-in for the host IDE's assistant skill API; a SKILL.md starts with a front matter block (--- name: / description: ---) followed by the instructions.
package com.google.studiobot.agentsdk.skills

import com.google.studiobot.datamodel.skills.Skill
import com.google.studiobot.datamodel.skills.SkillSource
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface SkillProvider {
  suspend fun getSkills(project: Project): List<Skill>

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<SkillProvider>("com.google.studiobot.skillProvider")
  }
}

object SkillParser {
  @JvmStatic
  fun parseAndLog(file: VirtualFile, source: SkillSource): Skill? {
    val lines = String(file.contentsToByteArray(), Charsets.UTF_8).lines()
    val end = lines.drop(1).indexOfFirst { it.trim() == "---" } + 1
    if (lines.firstOrNull()?.trim() != "---" || end < 1) return null.also { Logger.getInstance(SkillParser::class.java).warn("${file.path}: no front matter") }
    val header = lines.subList(1, end).associate { it.substringBefore(':').trim() to it.substringAfter(':', "").trim().removeSurrounding("\"") }
    val name = header["name"]?.takeIf { it.isNotEmpty() } ?: return null.also { Logger.getInstance(SkillParser::class.java).warn("${file.path}: no name") }
    return Skill(name, header["description"].orEmpty(), lines.drop(end + 1).joinToString("\n").trim(), source, file.path)
  }
}
