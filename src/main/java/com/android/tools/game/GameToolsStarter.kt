/*
 * Runs the game tools as a standalone IDE application. main parses the arguments, resolves and
 * installs an Android SDK path, starts usage tracking, removes two keymap shortcuts and logs a
 * start ping. It then dispatches on the mode, either to a server or to a single tool window on the
 * default project. Each failure path shown ends the process with status 1, through fatalHeadless
 * (log), fatalDisplay (dialog) or the outer Throwable handler, while a closed app window exits
 * with 0.
 */
package com.android.tools.game

import com.android.tools.analytics.CommonMetricsData
import com.android.tools.analytics.UsageTracker
import com.android.tools.idea.sdk.IdeSdks
import com.android.tools.idea.startup.AndroidStudioAnalyticsImpl
import com.android.tools.idea.stats.AndroidStudioUsageTracker
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.platform.ide.bootstrap.hideSplash

import java.io.File
import java.util.UUID

import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.event.HyperlinkEvent

import kotlin.system.exitProcess

import org.jetbrains.android.sdk.AndroidSdkUtils

class GameToolsStarter : ApplicationStarter {
  private val logger = Logger.getInstance(GameToolsStarter::class.java)

  // ApplicationStarter declares the isHeadless and requiredModality members.
  override val isHeadless: Boolean = true
  override val requiredModality: Int = 2

  override fun main(args: List<String>) {
    val params = ArgumentParser()
    try {
      params.parse(args.toTypedArray())
    } catch (e: IllegalArgumentException) {
      // fatalHeadless returns Nothing, so execution never continues with half-parsed params.
      fatalHeadless("Failed to parse arguments: ${e.message}")
    } catch (e: NoSuchElementException) {
      fatalHeadless("Failed to parse arguments: an argument is missing.")
    }

    try {
      // A non-numeric port throws NumberFormatException, which the outer Throwable handler catches
      // before exiting with status 1.
      val port = params.port?.toInt()
      // valueOf needs the exact constant name, so '--mode server' throws and exits 1 through the
      // outer handler. An absent flag leaves the value null.
      val mode = params.mode?.let { Mode.valueOf(it) }
      val appWindow = params.appWindow?.let { AppWindow.valueOf(it) }

      // Try the '--android-sdk' argument, then 'ANDROID_SDK_ROOT', then the IDE's Android SDK path, then detect.
      val sdkPath = listOf(
        { params.sdkPath?.let(::File)},
        { System.getenv("ANDROID_SDK_ROOT")?.let(::File) },
        { IdeSdks.getInstance().androidSdkPath },
        { AndroidSdkUtils.findValidAndroidSdkPath() })
        .firstNotNullOfOrNull { f -> f() }
        ?: run {
          val message = "Cannot find Android SDK on your system. Please install the Android SDK and set the 'ANDROID_SDK_ROOT' environment variable."
          // Only APP mode reports through a dialog, and the other modes log. Both functions return
          // Nothing, so sdkPath is non-null after the elvis.
          if (mode == Mode.APP) fatalDisplay(message) else fatalHeadless(message)
        }
      initializeSdk(sdkPath.absoluteFile.normalize())

      AndroidStudioAnalyticsImpl.getInstance().initializeAndroidStudioUsageTrackerAndPublisher()
      // The tracker is deinitialized on every exitProcess call below, including the fatal ones.
      Runtime.getRuntime().addShutdownHook(Thread { UsageTracker.deinitialize() })

      // Hide splash screen if shown.
      hideSplash()

      // Remove the Go to Action and Settings shortcuts.
      KeymapManager.getInstance().activeKeymap.apply {
        removeAllActionShortcuts("GotoAction")
        removeAllActionShortcuts("ShowSettings")
      }

      // Send a ping to the backend indicating that the game tools have started.
      val pingEvent = AndroidStudioEvent.newBuilder()
        .setKind(AndroidStudioEvent.EventKind.GAME_TOOLS_PING)
        .setProductDetails(AndroidStudioUsageTracker.getProductDetails())
        .setMachineDetails(AndroidStudioUsageTracker.getMachineDetails(File(PathManager.getHomePath())))
        .setJvmDetails(CommonMetricsData.getJvmDetails())
      UsageTracker.log(pingEvent)

      // Use the default empty project for services that require a project (aka scope/context).
      val project = ProjectManagerEx.getInstanceEx().defaultProject
      // A null mode (no '--mode' flag) falls through to the else branch.
      when (mode) {
        Mode.SERVER -> {
          if (port == null) {
            fatalHeadless("You must specify a port with '--port' in SERVER mode.")
          }
          GameToolsServer(project, port).start()
        }

        Mode.APP -> {
          if (appWindow == null) {
            fatalDisplay("You must specify a valid window to open with '--app-window [${AppWindow.entries.joinToString("|")}] in VERIFY mode.")
          }
          startApp(project, appWindow)
        }

        Mode.VERIFY -> {
          if (appWindow == null) {
            fatalHeadless("You must specify a valid window to open with '--app-window [${AppWindow.entries.joinToString("|")}] in VERIFY mode.")
          }

          val window = startApp(project, appWindow)
          // VERIFY closes the window as soon as it opens. The close listener from startApp then
          // exits with status 0, so success means the window could open.
          window.addWindowOpenListener {
            window.closeWindow()
          }
        }

        Mode.VERIFY_SERVER -> {
          // Port 0 is passed, and the server is started and immediately shut down. This checks
          // only that a server can be constructed, started and stopped before the process exits
          // with 0.
          val server = GameToolsServer(project, 0)
          server.start()
          server.shutdown()
          exitProcess(0)
        }

        else -> {
          fatalHeadless("You must specify a mode with '--mode ${Mode.entries.joinToString("|")}.")
        }
      }
    } catch (throwable: Throwable) {
      logger.error("GameToolsServer crashed!", throwable)
      exitProcess(1)
    }
  }

  /**
   * Logs the message with the idea.log location and exits with status 1. If logging itself throws,
   * it still exits with 1.
   */
  private fun fatalHeadless(message: String): Nothing {
    val ideaLog = File(PathManager.getLogPath(), "idea.log")
    try {
      logger.error("$message For more details, see $ideaLog")
    } catch (_: Throwable) {
      exitProcess(1)
    }
    exitProcess(1)
  }

  /**
   * Shows a modal error dialog whose HTML text uses the default label font, with a link that
   * reveals idea.log. It exits with status 1 once the dialog is dismissed, or if building the
   * dialog throws.
   */
  private fun fatalDisplay(message: String): Nothing {
    val ideaLog = File(PathManager.getLogPath(), "idea.log")
    try {
      val font = JLabel().font
      val style = """
      font-family:${font.family};
      font-weight:${if (font.isBold) "bold" else "normal"};
      font-size:${font.size}pt;
    """.trimIndent()
      val messagePane = JEditorPane("text/html", """
      <html>
        <body style="$style">
          $message
          <br>
          For more details, see the <a href="#placeholder">idea.log</a>.
        </body>
      </html>
      """.trimIndent())
      messagePane.addHyperlinkListener { e ->
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
          RevealFileAction.openFile(ideaLog)
        }
      }
      messagePane.isEditable = false
      messagePane.background = JLabel().background
      JOptionPane.showMessageDialog(null, messagePane, "Error", JOptionPane.ERROR_MESSAGE)
    } catch (_: Throwable) {
      exitProcess(1)
    }
    exitProcess(1)
  }

  private fun startApp(project: Project, app: AppWindow): CommonWindowWrapper {
    // The when is exhaustive over AppWindow, so any new constant needs a service here.
    val service = when (app) {
      AppWindow.PROFILER -> ProfilerServiceImpl()
      AppWindow.SDK_MANAGER -> SdkManagerServiceImpl()
      AppWindow.AVD_MANAGER -> AvdManagerServiceImpl()
      AppWindow.DEVICE_EXPLORER -> DeviceFileExplorerServiceImpl()
      AppWindow.LOGCAT -> LogcatServiceImpl()
    }

    val windowId = UUID.randomUUID().toString()
    val window = service.createWindow(windowId, project)
    // Exit app when window closed.
    window.addWindowCloseListener {
      exitProcess(0)
    }
    return window
  }

  // Sets the IDE's Android SDK path, creating its 'platforms' folder first.
  private fun initializeSdk(sdkPath: File) {
    // mkdirs also creates sdkPath itself if it is missing. If the folder already exists, it
    // returns false without failing.
    sdkPath.resolve("platforms").mkdirs()
    ApplicationManager.getApplication().runWriteAction {
      IdeSdks.getInstance().setAndroidSdkPath(sdkPath)
    }
    // Re-reads the path to confirm the change took effect. A null path also counts as failure.
    if (IdeSdks.getInstance().androidSdkPath?.exists() != true) {
      fatalHeadless("Cannot set Android SDK path")
    }
  }

  private enum class Mode {
    /** Starts a server */
    SERVER,

    /** Starts an app window */
    APP,

    /** Starts an app window, check it starts successfully and quit app */
    VERIFY,

    /** Create a server instance, shut it down and quit. */
    VERIFY_SERVER,
  }

  private enum class AppWindow {
    PROFILER,
    SDK_MANAGER,
    AVD_MANAGER,
    DEVICE_EXPLORER,
    LOGCAT,
  }
}
