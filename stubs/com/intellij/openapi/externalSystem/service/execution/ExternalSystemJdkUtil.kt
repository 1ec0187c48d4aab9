// Stand-in for the host IDE's JDK checks for external build systems.
package com.intellij.openapi.externalSystem.service.execution

import java.io.File

object ExternalSystemJdkUtil {
  @JvmStatic fun isValidJdk(homePath: String?): Boolean =
    homePath != null && listOf("bin/java", "bin/java.exe").any { File(homePath, it).isFile }
}
