// Stand-in for the host IDE's Android facet: one per module whose module system reports an Android module type.
package org.jetbrains.android.facet

import com.android.tools.idea.projectsystem.AndroidModuleSystem
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.openapi.module.Module
import com.intellij.openapi.util.Key

class AndroidFacet private constructor(val module: Module) {
  override fun toString() = "AndroidFacet(${module.name})"

  companion object {
    private val KEY = Key.create<AndroidFacet>("android.facet")

    @JvmStatic
    fun getInstance(module: Module): AndroidFacet? {
      if (module.isDisposed) return null
      module.getUserData(KEY)?.let { return it }
      if (module.project.getProjectSystem().getModuleSystem(module).type == AndroidModuleSystem.Type.TYPE_NON_ANDROID) return null
      return synchronized(module) { module.getUserData(KEY) ?: AndroidFacet(module).also { module.putUserData(KEY, it) } }
    }
  }
}
