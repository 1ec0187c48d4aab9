// Stand-in for the host IDE's SDK implementation.
package com.intellij.openapi.projectRoots.impl

import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkTypeId

class ProjectJdkImpl(private val name: String, private val sdkType: SdkTypeId, private val homePath: String?, private val versionString: String?) : Sdk {
  override fun getName() = name
  override fun getHomePath() = homePath
  override fun getVersionString() = versionString
  override fun getSdkType() = sdkType
  override fun toString() = "$name (${sdkType.name}: $homePath)"
}
