// Stand-in for the host IDE's C/C++ language support switches: only what this plug-in calls.
package com.jetbrains.cidr.lang

import com.intellij.lang.Language
import com.intellij.openapi.project.Project

object OCLanguage : Language("ObjectiveC")

class LanguageUtils private constructor() {
  fun isCppSupportDisabled(project: Project): Boolean = false

  companion object {
    private val INSTANCE = LanguageUtils()

    @JvmStatic
    fun getInstance(): LanguageUtils = INSTANCE
  }
}
