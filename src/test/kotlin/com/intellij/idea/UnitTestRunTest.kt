/*
 * Runs the launcher's test verb on the sample project at a file and line, with and without
 * --debug. It checks the run configuration that is made, the tests listed, the test events and the
 * exit code. writeSampleProjectWithSdk adds an SDK folder inside the project that holds the
 * Lightbuild version the project names, and withProperty sets a system property only while a block
 * runs.
 */
package com.intellij.idea

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The sample project with an SDK folder (local.properties) that holds the Lightbuild distribution. */
fun writeSampleProjectWithSdk(dir: File): File = writeSampleProject(dir).also {
  File(dir, "sdk/build/lightbuild/0.0.10-alpha01").mkdirs()
  File(dir, "local.properties").writeText("sdk.dir=${File(dir, "sdk").path}\n")
}

/**
 * A null value clears the property. finally restores the old value, or its absence, even when
 * block throws.
 */
fun <T> withProperty(name: String, value: String?, block: () -> T): T {
  val old = System.getProperty(name)
  if (value == null) System.clearProperty(name) else System.setProperty(name, value)
  try { return block() } finally { if (old == null) System.clearProperty(name) else System.setProperty(name, old) }
}

const val UNIT_TEST = "app/src/test/kotlin/com/example/app/GreeterTest.kt"

class UnitTestRunTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `runs the test method at the caret through the producer, the state and the output filter`() {
    val (code, text) = launch("test", writeSampleProjectWithSdk(tmp.root).path, "$UNIT_TEST:7")
    assertEquals(text, 0, code)
    assertTrue(text, "Configuration: Lightbuild test com.example.app.GreeterTest.greets (Lightbuild Test)" in text)
    assertTrue(text, "Module: app-test\n" in text && "(*) Method\n" in text && "Method: \"greets\"\n" in text)
    assertTrue(text, "1 tests listed from sources" in text && "Test event: testFinished greets" in text)
    // Nothing after "Run: " may hold "Task " or "##teamcity", so the output filter must have
    // removed those lines.
    assertFalse(text, "Task " in text.substringAfter("Run: ") || "##teamcity" in text)
    assertTrue(text, text.endsWith("exit code 0\n"))
  }

  @Test
  fun `the class line gives class scope and a failing task ends with exit code 1`() {
    val dir = writeSampleProjectWithSdk(tmp.root)
    // A folder at the path of lib.jar makes a task of the run fail, and the run ends with exit
    // code 1.
    File(dir, "lib/build/outputs/libs/lib.jar").mkdirs()
    val (code, text) = launch("test", dir.path, "$UNIT_TEST:5")
    assertTrue(text, "Configuration: Lightbuild tests in com.example.app.GreeterTest" in text && "(*) Class\n" in text)
    assertTrue(text, "Method: \"\" (disabled)" in text)
    assertEquals(text, 1, code)
    assertTrue(text, text.endsWith("exit code 1\n"))
  }

  @Test
  fun `debug attaches to the listening JVM and fails with the code's error when nothing listens`() {
    val dir = writeSampleProjectWithSdk(tmp.root)
    val (code, text) = launch("test", dir.path, "$UNIT_TEST:7", "--debug")
    // Without the property, the debugger attaches at port 5005.
    assertEquals(text, 0, code)
    assertTrue(text, "Debug: Lightbuild test com.example.app.GreeterTest.greets" in text && "Debugger attached at address: 5005" in text)
    // A loopback socket holds a free port as lightbuild.debug.port while the debug run uses it,
    // and that run must fail to attach and exit 1.
    val (failed, error) = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { taken ->
      withProperty("lightbuild.debug.port", "${taken.localPort}") { launch("test", dir.path, "$UNIT_TEST:7", "--debug") }
    }
    assertEquals(error, 1, failed)
    assertTrue(error, "Error: Failed to attach debugger session" in error)
  }
}
