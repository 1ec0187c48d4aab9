// Stand-in for the Lightbuild Android CLI (does NOT compile Android apps: checks tasks, writes placeholder outputs, lists test methods); logs "Task T EXECUTING...", "Task T EXECUTED|UP-TO-DATE (Nms)", "Task T FAILED (why)", "Task Nested T S", "Executing tasks... N%".
package org.lume.android.cli

import com.android.ddmlib.AndroidDebugBridge
import com.android.ddmlib.StandInDevice
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.lume.android.cli.distribution.LumeDistributionDownloader
import org.lume.ide.api.ExportOutputListener
import org.lume.ide.api.IdeApi
import org.lume.ide.api.LIGHTBUILD_VERSION
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.DependencyInfo
import org.lume.ide.api.model.schema.JvmPlatformInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.SyncInfo
import org.lume.ide.api.model.schema.TaskInfo

interface LumeExecutor {
  fun build(tasks: List<String>, logOutput: (String) -> Unit)
  fun test(tasks: List<String>, debug: Boolean = false, logOutput: (String) -> Unit)
  fun clean(tasks: List<String>, logOutput: (String) -> Unit)
}

class LumeAndroidCli(
  private val projectDir: File,
  private val sdkInstallDir: File,
  private val downloader: LumeDistributionDownloader,
  @Suppress("UNUSED_PARAMETER") interactive: Boolean,
) {
  val executor: LumeExecutor = object : LumeExecutor {
    override fun build(tasks: List<String>, logOutput: (String) -> Unit) {
      val done = mutableSetOf<String>()
      execute(tasks, logOutput, { !it.isTest }) { info, m, t -> assemble(info, m, t, logOutput, done) }
    }

    override fun test(tasks: List<String>, debug: Boolean, logOutput: (String) -> Unit) {
      val done = mutableSetOf<String>()
      execute(tasks, logOutput, { it.isTest }, { sel -> if (debug && sel.any { !onDevice(it.first) }) jdwp(logOutput) else null }) { info, m, t ->
        assemble(info, m, t, logOutput, done)
        if (t.isTest) runTests(m, t.task, debug, logOutput)
        "EXECUTED"
      }
    }

    override fun clean(tasks: List<String>, logOutput: (String) -> Unit) =
      execute(tasks, logOutput, { true }) { _, m, _ ->
        val build = File(m.root, "build")
        if (build.exists() && build.deleteRecursively()) "EXECUTED" else "UP-TO-DATE"
      }
  }

  private fun execute(
    tasks: List<String>,
    log: (String) -> Unit,
    all: (TaskInfo) -> Boolean,
    before: (List<Pair<SourceSetModuleInfo, TaskInfo>>) -> AutoCloseable? = { null },
    body: (SyncInfo, SourceSetModuleInfo, TaskInfo) -> String,
  ) {
    log("Resolving dependencies... 0%")
    var synced: SyncInfo? = null
    IdeApi.create().openProject(projectDir.toPath(), DefaultProblemReporter()).export(object : ExportOutputListener {
      override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
        synced = syncInfo
      }
    })
    val info = synced!!
    val version = info.buildInfo?.lightbuildVersion ?: LIGHTBUILD_VERSION
    if (!File(sdkInstallDir, version).isDirectory && !File(sdkInstallDir, "lightbuild").isFile) {
      log("Downloading Lightbuild distribution $version")
      check(downloader.download(version)) { "Lightbuild distribution $version is not in $sdkInstallDir and could not be downloaded" }
    }
    val known = info.modules.filterIsInstance<SourceSetModuleInfo>().flatMap { m -> m.taskInfoList.map { m to it } }
    val selected = if (tasks == listOf("...")) known.filter { all(it.second) } else tasks.map { name ->
      known.firstOrNull { it.second.task == name } ?: run {
        log("Task $name FAILED (unknown task)")
        throw IllegalArgumentException("Unknown Lightbuild task: $name")
      }
    }
    log("Resolving dependencies... 100%")
    before(selected).use {
      selected.forEachIndexed { i, (m, t) ->
        val start = System.currentTimeMillis()
        log("Task ${t.task} EXECUTING...")
        val status = try {
          body(info, m, t)
        } catch (e: Exception) {
          log("Task ${t.task} FAILED (${e.message})")
          throw e
        }
        log("Task ${t.task} $status (${System.currentTimeMillis() - start}ms)")
        log("Executing tasks... ${(i + 1) * 100 / selected.size}%")
      }
    }
    log("Finishing... 100%")
  }

  private fun assemble(info: SyncInfo, m: SourceSetModuleInfo, t: TaskInfo, log: (String) -> Unit, done: MutableSet<String>): String {
    var newest = m.root.walkTopDown().onEnter { it.name != "build" && !it.name.startsWith(".") }
      .filter { it.isFile }.maxOfOrNull { it.lastModified() } ?: 0L
    for (d in info.dependencyInfo.filter { it.fromModuleName == m.name && it.toTarget is DependencyInfo.DependencyTarget.Module }) {
      val dm = info.modules.firstOrNull { it.name == d.toTarget.name } as? SourceSetModuleInfo ?: continue
      for (dt in dm.taskInfoList.filter { !it.isTest }) {
        if (done.add(dt.task)) log("Task Nested ${dt.task} ${assemble(info, dm, dt, log, done)}")
        dt.outputFilePath?.let { newest = maxOf(newest, it.lastModified()) }
      }
    }
    val out = t.outputFilePath ?: return "EXECUTED"
    if (out.isFile && out.lastModified() >= newest) return "UP-TO-DATE"
    out.parentFile.mkdirs()
    ZipOutputStream(out.outputStream()).use {
      it.putNextEntry(ZipEntry("META-INF/MANIFEST.MF"))
      it.write("Manifest-Version: 1.0\nCreated-By: Lightbuild stand-in, nothing compiled\n".toByteArray())
    }
    return "EXECUTED"
  }

  private fun onDevice(m: SourceSetModuleInfo) =
    m.platformInfo is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo || m.platformInfo is AndroidPlatformInfo.TestModuleInfo

  private fun runTests(m: SourceSetModuleInfo, task: String, debug: Boolean, log: (String) -> Unit) {
    val dirs = when (val p = m.platformInfo) {
      is AndroidPlatformInfo.AndroidTestSuiteInfo -> listOf(p.sources.javaDirectories, p.sources.kotlinDirectories)
      is AndroidPlatformInfo.TestModuleInfo -> listOf(p.sources.javaDirectories, p.sources.kotlinDirectories)
      is JvmPlatformInfo.JvmTestSuiteInfo -> listOf(p.sources.javaDirectories, p.sources.kotlinDirectories)
      else -> emptyList()
    }
    val tests = findTests(dirs)
    val count = tests.values.sumOf { it.size }
    if (onDevice(m)) {
      val devices = System.getProperty("android.devices").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
      check(devices.isNotEmpty()) { "No device to run instrumented tests on (system property android.devices is empty)" }
      val appId = (m.platformInfo as? AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo)?.testApplicationId
      for (serial in devices) (if (debug && appId != null) jdwp(0, { log("$serial: $it") }) { port ->
        (AndroidDebugBridge.getBridge().devices.first { it.serialNumber == serial } as StandInDevice).startClient(appId, port)
      } else null).use {
        utp(log, serial, "SUITE_STARTED", task, "$count", "")
        for ((cls, methods) in tests) for ((method, ignored) in methods) {
          utp(log, serial, "TEST_STARTED", cls, method, "")
          utp(log, serial, "TEST_FINISHED", cls, method, if (ignored) "SKIPPED" else "PASSED")
        }
        utp(log, serial, "SUITE_FINISHED", task, "", "PASSED")
        log("$serial: $count tests listed from sources, reported passed without running on the device (stand-in)")
      }
      return
    }
    for ((cls, methods) in tests) {
      log("##teamcity[testSuiteStarted name='${esc(cls)}' locationHint='java:suite://${esc(cls)}']")
      for ((method, ignored) in methods) {
        log("##teamcity[testStarted name='${esc(method)}' locationHint='java:test://${esc(cls)}/${esc(method)}']")
        if (ignored) log("##teamcity[testIgnored name='${esc(method)}']")
        log("##teamcity[testFinished name='${esc(method)}' duration='0']")
      }
      log("##teamcity[testSuiteFinished name='${esc(cls)}']")
    }
    log("$count tests listed from sources, reported passed without compiling (stand-in)")
  }

  private fun utp(log: (String) -> Unit, serial: String, event: String, cls: String, method: String, status: String) =
    log("<UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>$serial|$event|$cls|$method|$status</UTP_TEST_RESULT_ON_TEST_RESULT_EVENT>")

  private fun esc(s: String) = s.replace("|", "||").replace("'", "|'").replace("[", "|[").replace("]", "|]").replace("\n", "|n")

  private fun findTests(dirs: List<File>): Map<String, List<Pair<String, Boolean>>> {
    val method = Regex("""((?:@[\w.]+(?:\([^)]*\))?\s+)+)(?:(?:public|internal|open|override|suspend)\s+)*(?:fun\s+(`[^`]+`|\w+)|void\s+(\w+))""")
    return dirs.flatMap { d -> d.walkTopDown().filter { it.extension == "kt" || it.extension == "java" }.sortedBy { it.path }.toList() }
      .flatMap { f ->
        val text = f.readText()
        val pkg = Regex("""^\s*package\s+([\w.]+)""", RegexOption.MULTILINE).find(text)?.groupValues?.get(1)
        val classes = Regex("""\b(?:class|object)\s+(\w+)""").findAll(text).toList()
        method.findAll(text).filter { Regex("""@(org\.junit\.)?Test\b""").containsMatchIn(it.groupValues[1]) }.mapNotNull { m ->
          val cls = classes.lastOrNull { it.range.first < m.range.first }?.groupValues?.get(1) ?: return@mapNotNull null
          Triple(listOfNotNull(pkg, cls).joinToString("."), m.groupValues[2].ifEmpty { m.groupValues[3] }.trim('`'),
                 m.groupValues[1].contains("Ignore"))
        }.toList()
      }.groupBy({ it.first }, { it.second to it.third })
  }

  private fun jdwp(log: (String) -> Unit) = jdwp(Integer.getInteger("lightbuild.debug.port", 5005), log)

  private fun jdwp(listenPort: Int, log: (String) -> Unit, listening: (Int) -> Unit = {}): AutoCloseable {
    val server = ServerSocket(listenPort, 1, InetAddress.getLoopbackAddress())
    val port = server.localPort
    log("Listening for transport dt_socket at address: $port")
    try {
      listening(port)
      server.soTimeout = 60_000
      // Only the 14-byte JDWP handshake is answered, and no JDWP command ever is. A JVM started
      // with the JDWP agent prints the same listening line and then serves the debugger's
      // commands.
      val socket = server.accept()
      val handshake = "JDWP-Handshake".toByteArray()
      check(socket.getInputStream().readNBytes(handshake.size).contentEquals(handshake)) { "No JDWP handshake on port $port" }
      socket.getOutputStream().apply { write(handshake); flush() }
      log("Debugger attached at address: $port")
      return AutoCloseable { socket.close(); server.close() }
    } catch (e: Exception) {
      server.close()
      throw if (e is SocketTimeoutException) IllegalStateException("No debugger attached to port $port within 60 s") else e
    }
  }
}
