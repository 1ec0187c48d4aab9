// Stand-in for the host IDE's assistant data model: skills and where they come from.
package com.google.studiobot.datamodel.skills

import com.google.studiobot.datamodel.config.ConfigScope

enum class SkillFolder { BUILT_IN, PROJECT, USER }

data class SkillSource(val folder: SkillFolder, val scope: ConfigScope)

data class Skill(val name: String, val description: String, val instructions: String, val source: SkillSource, val path: String)
