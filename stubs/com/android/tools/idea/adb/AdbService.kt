// Stand-in for the host IDE's adb service: the debug bridge of an adb found on disk, no adb process.
package com.android.tools.idea.adb

import com.android.ddmlib.AndroidDebugBridge
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

class AdbService {
  fun getDebugBridge(adb: File): Future<AndroidDebugBridge?> =
    if (adb.isFile) CompletableFuture.completedFuture(AndroidDebugBridge.getBridge())
    else CompletableFuture.failedFuture(FileNotFoundException("adb not found at $adb"))

  companion object {
    private val instance = AdbService()

    fun getInstance() = instance
  }
}
