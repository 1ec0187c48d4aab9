/*
 * Runs the launcher's game-tools verb in a child JVM and checks its exit codes, its printed
 * output, its log file and the gRPC statuses its SERVER mode returns. start builds the java
 * command from the current JVM's home and class path. It points the log folder at the temporary
 * folder, gives the child's device bridge one device and one debuggable client through system
 * properties, and removes the SDK environment variables so only --android-sdk can name an SDK. run
 * waits for the process and returns its exit code with everything it printed, while the SERVER
 * test keeps the process alive and calls it over a channel.
 */
package com.intellij.idea

import com.android.tools.game.protos.AppWindow
import com.android.tools.game.protos.CreateWindowRequest
import com.android.tools.game.protos.GameToolsServiceGrpc
import com.android.tools.game.protos.StartProfilingRequest
import io.grpc.Grpc
import io.grpc.InsecureChannelCredentials
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The starter calls exitProcess, so each run is the launcher in a child JVM. */
class GameToolsTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Made on first use only, so tests that never pass --android-sdk don't create it; it holds an
   * empty platform-tools/adb file.
   */
  private val sdk by lazy { tmp.newFolder("sdk").also { File(it, "platform-tools").mkdir(); File(it, "platform-tools/adb").createNewFile() }.path }

  private fun start(vararg args: String, log: File = tmp.newFile()): Process {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val command = listOf(java, "-cp", System.getProperty("java.class.path"), "-Didea.log.path=${tmp.root}",
      "-Dandroid.devices=emulator-5554", "-Dandroid.clients=emulator-5554:com.example.game:8600", "com.intellij.idea.Main", "game-tools") + args
    // Standard error goes into the same file as standard output, so the text the assertions read
    // holds both. Without removing ANDROID_SDK_ROOT and ANDROID_HOME, the host's SDK could be
    // found, and the missing-SDK case could not fail.
    return ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log)
      .apply { environment().keys.removeAll(listOf("ANDROID_SDK_ROOT", "ANDROID_HOME")) }.start()
  }

  private fun run(vararg args: String): Pair<Int, String> {
    val log = tmp.newFile()
    val process = start(*args, log = log)
    // A process still running after 90 seconds is killed and reported as exit code -1, which no
    // test expects, so a hang fails an assertion that shows the log.
    val exited = process.waitFor(90, TimeUnit.SECONDS)
    if (!exited) process.destroyForcibly()
    return (if (exited) process.exitValue() else -1) to log.readText()
  }

  @Test
  fun `VERIFY_SERVER starts and stops the server and exits 0`() {
    val (code, text) = run("--mode", "VERIFY_SERVER", "--android-sdk", sdk)
    assertEquals(text, 0, code)
  }

  @Test
  fun `VERIFY opens the window, closes it and exits 0`() {
    val (code, text) = run("--mode", "VERIFY", "--app-window", "LOGCAT", "--android-sdk", sdk)
    assertEquals(text, 0, code)
  }

  @Test
  fun `SERVER creates a profiler window, profiles in it and passes the code's statuses unchanged`() {
    // Binding port 0 asks the OS for a free port, which is released at once so the server can bind
    // it.
    val port = ServerSocket(0).use { it.localPort }
    val server = start("--mode", "SERVER", "--port", "$port", "--android-sdk", sdk)
    val channel = Grpc.newChannelBuilder("localhost:$port", InsecureChannelCredentials.create()).build()
    try {
      // withWaitForReady makes the first call wait until the child starts listening instead of
      // failing at once; the 90-second deadline is fixed here and covers every call made through
      // this stub.
      val stub = GameToolsServiceGrpc.newBlockingStub(channel).withWaitForReady().withDeadlineAfter(90, TimeUnit.SECONDS)
      val windowId = stub.createWindow(CreateWindowRequest.newBuilder().setAppWindow(AppWindow.PROFILER).build()).windowId
      fun profile(window: String, serial: String) =
        StartProfilingRequest.newBuilder().setWindowId(window).setSerialNumber(serial).setApplicationId("com.example.game").build()
      stub.startProfiling(profile(windowId, "emulator-5554"))
      // Each pair is a call and the description its INVALID_ARGUMENT status must carry; the
      // default request leaves the app window at APP_WINDOW_UNSPECIFIED.
      listOf(
        { stub.createWindow(CreateWindowRequest.getDefaultInstance()) } to "Unknown window APP_WINDOW_UNSPECIFIED.",
        { stub.startProfiling(profile("no-such-window", "emulator-5554")) } to "Window 'no-such-window' cannot be found.",
        { stub.startProfiling(profile(windowId, "no-such-device")) } to "Device no-such-device cannot be found.",
      ).forEach { (call, message) ->
        val status = assertThrows(StatusRuntimeException::class.java) { call() }.status
        assertEquals(Status.Code.INVALID_ARGUMENT to message, status.code to status.description)
      }
    } finally {
      // Runs even when an assertion fails, so neither the channel nor the child JVM outlives the
      // test.
      channel.shutdownNow()
      server.destroy()
    }
  }

  @Test
  fun `errors log the code's message and exit 1`() {
    // Each case must exit 1 and print its message followed by the log path, and idea.log in the
    // folder set by -Didea.log.path must hold the same message; the first case shows that
    // --mode=VERIFY_SERVER is not read as a name and a value.
    listOf(
      arrayOf("--mode=VERIFY_SERVER") to "Failed to parse arguments: Unknown argument --mode=VERIFY_SERVER.",
      arrayOf("--mode", "VERIFY_SERVER") to "Cannot find Android SDK on your system. Please install the Android SDK and set the 'ANDROID_SDK_ROOT' environment variable.",
      arrayOf("--mode", "SERVER", "--android-sdk", sdk) to "You must specify a port with '--port' in SERVER mode.",
    ).forEach { (args, message) ->
      val (code, text) = run(*args)
      assertEquals(text, 1, code)
      val log = File(tmp.root, "idea.log")
      assertTrue(text, "$message For more details, see $log" in text && message in log.readText())
    }
    // A port that is not a number is not a parse error here: the NumberFormatException is printed
    // after "GameToolsServer crashed!" and the exit code is still 1.
    val (code, text) = run("--mode", "VERIFY_SERVER", "--port", "abc", "--android-sdk", sdk)
    assertEquals(text, 1, code)
    assertTrue(text, "GameToolsServer crashed!\njava.lang.NumberFormatException: For input string: \"abc\"" in text)
  }
}
