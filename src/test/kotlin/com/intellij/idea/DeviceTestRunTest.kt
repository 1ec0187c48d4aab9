package com.intellij.idea

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.StandInDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Source path of the sample device test, also used by LightbuildTestConfigurationTest.
 */
const val DEVICE_TEST = "app/src/androidTest/kotlin/com/example/app/GreeterDeviceTest.kt"

class DeviceTestRunTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `runs the device test at the caret on two devices and reports each one's results`() {
    // The :7 position in that file gives a method-scoped configuration for greetsOnDevice in
    // app-androidTest.
    val (code, text) = withProperty("android.devices", "dev-a,dev-b") { launch("test", writeSampleProjectWithSdk(tmp.root).path, "$DEVICE_TEST:7") }
    assertEquals(text, 0, code)
    assertTrue(text, "Configuration: Lightbuild Android test com.example.app.GreeterDeviceTest.greetsOnDevice (Lightbuild Android Test)" in text)
    assertTrue(text, "Module: app-androidTest\n" in text && "(*) Method\n" in text)
    for (serial in listOf("dev-a", "dev-b")) {
      // Each device reports its own suite start and result, prefixed by its serial.
      assertTrue(text, "[$serial] suite 'Lightbuild Tests' started (1 tests)" in text)
      assertTrue(text, "[$serial] com.example.app.GreeterDeviceTest#greetsOnDevice PASSED" in text)
    }
    assertTrue(text, text.endsWith("exit code 0\n"))
  }

  @Test
  fun `no device gives the code's error`() {
    val (code, text) = withProperty("android.devices", null) { launch("test", writeSampleProjectWithSdk(tmp.root).path, "$DEVICE_TEST:7") }
    assertEquals(text, 1, code)
    assertTrue(text, "Error: Deployment target not found" in text)
  }

  @Test
  fun `debug force-stops the app, then attaches to the client that waits for a debugger`() {
    val (code, text) = withProperty("android.devices", "dev-d") {
      val device = AndroidDebugBridge.getBridge().devices.single() as StandInDevice
      device.startClient("com.example.app.test", 1)
      launch("test", writeSampleProjectWithSdk(tmp.root).path, "$DEVICE_TEST:5", "--debug").also {
        // The run force-stops the test package on the device before it attaches.
        assertTrue(device.shellCommands.toString(), "am force-stop com.example.app.test" in device.shellCommands)
      }
    }
    assertEquals(text, 0, code)
    assertTrue(text, "dev-d: Debugger attached at address" in text && "[dev-d] com.example.app.GreeterDeviceTest#greetsOnDevice PASSED" in text)
  }
}
