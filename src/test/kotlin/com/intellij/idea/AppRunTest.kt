package com.intellij.idea

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.StandInDevice
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AppRunTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `runs the app configuration that sync makes, which builds the APK, installs it and starts the app on each device`() {
    val dir = writeSampleProjectWithSdk(tmp.root)
    val (result, devices) = withProperty("android.devices", "dev-r1,dev-r2") {
      // The devices are read inside the block, while the property still names both serials.
      launch("run", dir.path, "app") to AndroidDebugBridge.getBridge().devices.map { it as StandInDevice }
    }
    val (code, text) = result
    assertEquals(text, 0, code)
    assertTrue(text, "FinishEvent: //app:assemble [SUCCESS]" in text && text.endsWith("exit code 0\n"))
    val apk = File(dir, "app/build/outputs/apk/app.apk")
    assertTrue(apk.isFile)
    for (device in devices) {
      // Each device installed exactly the built APK and nothing else.
      assertEquals(listOf(apk.path), device.installedPackages)
      assertTrue(device.shellCommands.toString(), "monkey -p com.example.app -c android.intent.category.LAUNCHER 1" in device.shellCommands)
    }
  }

  @Test
  fun `no device and an unknown configuration are errors`() {
    val dir = writeSampleProjectWithSdk(tmp.root).path
    // With no serials there is no target device, so the run exits with 1.
    val (code, text) = withProperty("android.devices", null) { launch("run", dir, "app") }
    assertEquals(text, 1, code)
    assertTrue(text, "Error: Deployment target not found" in text)
    val (unknownCode, unknownText) = launch("run", dir, "lib")
    assertEquals(1, unknownCode)
    // lib has no run configuration, and the error lists app as the only one.
    assertTrue(unknownText, "No run configuration lib; there are: app" in unknownText)
  }
}
