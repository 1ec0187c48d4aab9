// Stand-in for the host IDE's Android SDK lookup: the SDK setting, else ANDROID_HOME, when it is a folder.
package org.jetbrains.android.sdk

import com.android.tools.idea.sdk.IdeSdks
import java.io.File

object AndroidSdkUtils {
  @JvmStatic
  fun findValidAndroidSdkPath(): File? =
    listOfNotNull(IdeSdks.getInstance().androidSdkPath, System.getenv("ANDROID_HOME")?.let { File(it) }).firstOrNull { it.isDirectory }
}
