// Stand-in for the host IDE's SDK settings: the Android SDK folder is system property android.sdk.path.
package com.android.tools.idea.sdk

import com.android.repository.api.Downloader
import com.android.sdklib.IAndroidTarget
import com.android.sdklib.repository.AndroidSdkHandler
import com.android.tools.sdk.AndroidSdkData
import com.intellij.openapi.projectRoots.JavaSdk
import com.intellij.openapi.projectRoots.ProjectJdkTable
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class IdeSdks private constructor() {
  val androidSdkPath: File?
    get() = System.getProperty(SDK_PATH_PROPERTY)?.takeIf { it.isNotBlank() }?.let { File(it) }

  fun setAndroidSdkPath(path: File) {
    System.setProperty(SDK_PATH_PROPERTY, path.absolutePath)
  }

  fun recreateOrAddJdkInTable(jdkHomePath: String, jdkName: String) {
    val table = ProjectJdkTable.getInstance()
    table.findJdk(jdkName)?.let { table.removeJdk(it) }
    table.addJdk(JavaSdk.getInstance().createJdk(jdkName, jdkHomePath))
  }

  companion object {
    const val SDK_PATH_PROPERTY = "android.sdk.path"
    private val INSTANCE = IdeSdks()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}

class AndroidSdks private constructor() {
  private val platforms = ConcurrentHashMap<String, String>()

  fun tryToChooseAndroidSdk(): AndroidSdkData? = IdeSdks.getInstance().androidSdkPath?.let { AndroidSdkData.getSdkData(it) }

  fun tryToChooseSdkHandler(): AndroidSdkHandler = tryToChooseAndroidSdk()?.sdkHandler ?: AndroidSdkHandler(null)

  fun chooseNameForNewLibrary(target: IAndroidTarget) = "Android API ${target.version.apiLevel} Platform"

  fun findSuitableAndroidSdk(targetHash: String): String? = platforms.entries.firstOrNull { it.value == targetHash }?.key

  /**
   * In this stub the new name is only kept in memory, for findSuitableAndroidSdk to find later in
   * the same run, unlike the host IDE, which adds an SDK entry to the JDK table.
   */
  fun tryToCreate(sdkPath: File, targetHash: String): String? {
    val target = AndroidSdkData.getSdkData(sdkPath)?.findTargetByHashString(targetHash) ?: return null
    return chooseNameForNewLibrary(target).also { platforms[it] = targetHash }
  }

  companion object {
    private val INSTANCE = AndroidSdks()

    @JvmStatic
    fun getInstance() = INSTANCE
  }
}

class StudioDownloader : Downloader
