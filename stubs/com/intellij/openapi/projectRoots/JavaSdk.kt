// Stand-in for the host IDE's Java SDK type.
package com.intellij.openapi.projectRoots

import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl
import java.io.File
import java.util.Properties

class JavaSdk private constructor() : SdkTypeId {
  override fun getName() = "JavaSDK"

  fun getVersionString(sdkHome: String): String? {
    val release = File(sdkHome, "release").takeIf { it.isFile } ?: return null
    return Properties().apply { release.reader().use { load(it) } }.getProperty("JAVA_VERSION")?.trim('"')
  }

  fun suggestSdkName(currentSdkName: String?, sdkHome: String): String =
    getVersionString(sdkHome)?.let { v -> if (v.startsWith("1.")) v.take(3) else v.substringBefore('.') } ?: File(sdkHome).name

  /**
   * The isJre argument is ignored here, and no class or source roots are added, unlike the IDE.
   */
  @JvmOverloads fun createJdk(jdkName: String, jreHome: String, isJre: Boolean = false): Sdk =
    ProjectJdkImpl(jdkName, this, jreHome, getVersionString(jreHome))

  companion object {
    private val instance = JavaSdk()
    @JvmStatic fun getInstance(): JavaSdk = instance
  }
}
