// Stand-in for the host IDE's Android resource class finders: no light R or Manifest classes are made.
package com.android.tools.idea.res

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElementFinder

object AndroidInnerClassFinder : PsiElementFinder()

class AndroidManifestClassPsiElementFinder(val project: Project) : PsiElementFinder() {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): AndroidManifestClassPsiElementFinder = project.getService(AndroidManifestClassPsiElementFinder::class.java)
  }
}

class AndroidResourceClassPsiElementFinder(val service: ProjectLightResourceClassService) : PsiElementFinder()

class ProjectLightResourceClassService(val project: Project) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectLightResourceClassService = project.getService(ProjectLightResourceClassService::class.java)
  }
}
