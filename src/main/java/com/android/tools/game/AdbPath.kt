package com.android.tools.game

import com.android.tools.idea.io.grpc.Status
import com.android.tools.idea.sdk.IdeSdks
import java.io.File

/** The adb executable of the Android SDK that the starter set. */
object AdbPath {
  fun get(): File {
    val sdk = IdeSdks.getInstance().androidSdkPath
              ?: throw Status.FAILED_PRECONDITION.withDescription("The Android SDK is not set.").asRuntimeException()
    val windows = System.getProperty("os.name").startsWith("Windows")
    return File(sdk, "platform-tools/" + if (windows) "adb.exe" else "adb")
  }
}
