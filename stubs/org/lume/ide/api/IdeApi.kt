// Stand-in for the Lightbuild tool's IDE sync API; module //a/b gives IDE modules a-b (main), a-b-test, a-b-androidTest, holder a-b-holder, tasks //a/b:assemble (output file), //a/b:test, //a/b:androidTest.
package org.lume.ide.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.nio.file.Path
import java.util.Properties
import java.util.zip.ZipFile
import org.lume.cli.api.Y
import org.lume.cli.api.YamlParser
import org.lume.ide.api.model.schema.*
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo
import org.lume.ide.api.model.schema.AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo
import org.lume.ide.api.model.schema.DependencyInfo.DependencyTarget
import org.lume.ide.api.model.schema.DependencyInfo.Scope.COMPILE

interface ExportOutputListener {
  fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean)
}

class IdeApi private constructor() {
  fun openProject(projectDir: Path, reporter: ProblemReporter) = IdeProject(projectDir.toFile().absoluteFile, reporter)

  companion object {
    fun create() = IdeApi()
  }
}

class IdeProject internal constructor(private val dir: File, private val reporter: ProblemReporter) {
  fun export(listener: ExportOutputListener) {
    val errors = mutableListOf<String>()
    val collecting = object : ProblemReporter {
      override val hasErrors get() = errors.isNotEmpty()
      override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?,
                          detail1: Any?, detail2: Any?) {
        reporter.report(id, severity, message, cause, location, detail1, detail2)
        if (severity != Severity.WARNING) errors += (location?.let { "$it: " } ?: "") + message
      }
    }
    val info = Sync(dir, collecting).run()
    if (errors.isNotEmpty()) throw IllegalStateException("Lightbuild sync failed:\n" + errors.joinToString("\n"))
    listener.onSyncInfoReady(info, false)
  }
}

internal const val LIGHTBUILD_VERSION = "0.0.10-alpha01"

private class Sync(val dir: File, val r: ProblemReporter) {
  val modules = mutableListOf<ModuleInfo>()
  val libs = LinkedHashMap<String, LibraryInfo>()
  val aars = LinkedHashMap<String, AndroidLibraryInfo>()
  val deps = mutableListOf<DependencyInfo>()
  val repo = File(System.getProperty("maven.repo.local") ?: "${System.getProperty("user.home")}/.m2/repository")

  fun run(): SyncInfo {
    val pf = File(dir, "project.lightbuild.yaml")
    var kotlin: KotlinInfo? = null
    var version = LIGHTBUILD_VERSION
    if (!pf.isFile) {
      r.report("MissingFile", Severity.FATAL, "No project.lightbuild.yaml in $dir", location = ProblemLocation(pf))
    } else {
      val pc = YamlParser.parseProject(pf, r, strict = true).config
      version = pc.lume?.version ?: version
      kotlin = pc.y?.at("build.kotlin")?.s?.let { kv ->
        val level = kv.split('.').take(2).joinToString(".")
        val lib = "org.jetbrains.kotlin:kotlin-stdlib:$kv"
        libs[lib] = LibraryInfo(lib, File(repo, "org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar"))
        KotlinInfo(level, level, lib)
      }
      val listed = YamlParser.modules(pc.y, dir, r).map { it.second }.distinctBy { it.canonicalPath }
      val known = listed.map { name(it) }.toSet()
      listed.forEach { module(it, known) }
    }
    val lp = File(dir, "local.properties")
    val sdk = if (lp.isFile) Properties().apply { lp.reader().use { load(it) } }.getProperty("sdk.dir") else null
    return SyncInfo(modules, libs.values.toList(), aars.values.toList(), deps, sdk?.let { SdkInfo(File(it)) },
                    JdkInfo(File(System.getProperty("java.home"))), BuildInfo(version), kotlin)
  }

  fun name(moduleDir: File) = moduleDir.relativeTo(dir).invariantSeparatorsPath.replace('/', '-')

  fun module(md: File, known: Set<String>) {
    val n = name(md)
    val path = "//" + md.relativeTo(dir).invariantSeparatorsPath
    val mf = File(md, "lightbuild.yaml")
    val mc = YamlParser.parseModule(mf, r, true).config
    val y = mc.y ?: return
    if (mc.platform == null) r.report("MissingKey", Severity.ERROR, "Module $path has no 'platform'", location = ProblemLocation(mf))
    val android = mc.platform == "android"
    val type = mc.type ?: "library"
    val a = y.at("android")
    fun required(key: String) = a?.at(key)?.s.also {
      if (it == null && android) r.report("MissingKey", Severity.ERROR, "Module $path has no 'android.$key'", location = (a ?: y).loc)
    }
    val hash = if (android) "android-" + (required("compileSdk.version.release.apiLevel") ?: "") else ""
    val ns = if (android) required("namespace") else null
    val appId = a?.at("applicationId")?.s ?: ns ?: n
    fun src(ss: String) = File(md, "src/$ss")
    fun asrc(ss: String) = src(ss).let {
      AndroidSources(it, File(it, "java"), File(it, "kotlin"), File(it, "res"), File(it, "AndroidManifest.xml"), hash,
                     listOf(File(md, "build/classes/$ss")))
    }
    fun jsrc(ss: String) = src(ss).let { JavaSources(it, File(it, "java"), File(it, "kotlin"), File(it, "resources")) }
    val out = File(md, "build/outputs/" + when {
      !android -> "libs/$n.jar"
      type == "application" -> "apk/$n.apk"
      else -> "aar/$n.aar"
    })
    val main: PlatformInfo = when {
      !android && type == "application" -> JvmPlatformInfo.AppModuleInfo(jsrc("main"))
      !android -> JvmPlatformInfo.LibraryModuleInfo(jsrc("main"))
      type == "application" -> AndroidPlatformInfo.AppModuleInfo(src("main"), out, appId, hash, true)
      type == "test" -> AndroidPlatformInfo.TestModuleInfo(asrc("main"))
      else -> AndroidPlatformInfo.LibraryModuleInfo(asrc("main"), ns)
    }
    val task = if (main is AndroidPlatformInfo.TestModuleInfo) TaskInfo("$path:androidTest", true, null) else TaskInfo("$path:assemble", false, out)
    modules += SourceSetModuleInfo(n, md, main, listOf(task), null)
    val children = mutableListOf(n)
    val mainDeps = deps(n, y.at("dependencies"), known)
    val suites = listOfNotNull(
      ("test" to if (android) HostTestInfo(asrc("test")) else JvmPlatformInfo.JvmTestSuiteInfo(jsrc("test")))
        .takeIf { y.at("tests.test") != null || src("test").isDirectory },
      ("androidTest" to DeviceTestInfo(asrc("androidTest"), "$appId.test"))
        .takeIf { android && type != "test" && (y.at("tests.androidTest") != null || src("androidTest").isDirectory) })
    for ((suite, platform) in suites) {
      val sn = "$n-$suite"
      children += sn
      modules += SourceSetModuleInfo(sn, md, platform, listOf(TaskInfo("$path:$suite", true, null)), null)
      (listOf(DependencyTarget.Module(n, COMPILE, false)) + mainDeps).forEach { deps += DependencyInfo(sn, it) }
      deps(sn, y.at("tests.$suite.dependencies"), known)
    }
    modules += HolderModuleInfo("$n-holder", md, children)
  }

  fun deps(from: String, y: Y?, known: Set<String>): List<DependencyTarget> {
    val targets = mutableListOf<DependencyTarget>()
    y?.at("module")?.list?.forEach { m ->
      val n = m.s?.takeIf { it.startsWith("//") }?.removePrefix("//")?.replace('/', '-')
      if (n in known) targets += DependencyTarget.Module(n!!, COMPILE, false)
      else r.report("UnknownModule", Severity.ERROR, "Module ${m.s} is not listed in project.lightbuild.yaml", location = m.loc)
    }
    y?.at("maven")?.list?.forEach { c -> maven(c)?.let { targets += it } }
    targets.forEach { deps += DependencyInfo(from, it) }
    return targets
  }

  fun maven(c: Y): DependencyTarget? {
    val parts = c.s!!.substringBefore('@').split(':')
    if (parts.size < 2 || parts.any { it.isBlank() }) {
      r.report("InvalidValue", Severity.ERROR, "Maven dependency '${c.s}' must be group:artifact:version", location = c.loc)
      return null
    }
    val base = File(repo, parts[0].replace('.', '/') + "/" + parts[1])
    var v = parts.getOrNull(2)
    if (v == null || v.endsWith("+")) {
      val prefix = v?.removeSuffix("+") ?: ""
      v = base.listFiles()?.filter { it.isDirectory && it.name.startsWith(prefix) }?.map { it.name }?.maxWithOrNull(::compareVersions)
        ?: (parts.getOrNull(2) ?: "unspecified").also {
          r.report("UnresolvedDependency", Severity.WARNING, "No version of ${parts[0]}:${parts[1]} in $repo", location = c.loc)
        }
    }
    val name = "${parts[0]}:${parts[1]}:$v"
    val aar = File(base, "$v/${parts[1]}-$v.aar")
    if (aar.isFile) {
      aars.getOrPut(name) { unpack(name, aar) }
      return DependencyTarget.AndroidLibrary(name, COMPILE, false)
    }
    libs.getOrPut(name) { LibraryInfo(name, File(base, "$v/${parts[1]}-$v.jar")) }
    return DependencyTarget.Library(name, COMPILE, false)
  }

  fun unpack(name: String, aar: File): AndroidLibraryInfo {
    val folder = File(dir, ".lightbuild/aars/" + name.replace(':', '_'))
    if (!folder.isDirectory || folder.lastModified() < aar.lastModified()) {
      folder.deleteRecursively()
      ZipFile(aar).use { z ->
        for (e in z.entries()) {
          val f = File(folder, e.name)
          if (e.isDirectory || !f.canonicalPath.startsWith(folder.canonicalPath + File.separator)) continue
          f.parentFile.mkdirs()
          z.getInputStream(e).use { i -> f.outputStream().use { i.copyTo(it) } }
        }
      }
      folder.mkdirs()
    }
    val jars = listOf(File(folder, "classes.jar")) + File(folder, "libs").listFiles { f -> f.name.endsWith(".jar") }.orEmpty()
    return AndroidLibraryInfo(name, jars, folder, File(folder, "AndroidManifest.xml"), File(folder, "res"), File(folder, "assets"),
                              File(folder, "R.txt"))
  }

  fun compareVersions(a: String, b: String): Int {
    val x = a.split('.', '-')
    val y = b.split('.', '-')
    for (i in 0 until maxOf(x.size, y.size)) {
      val p = x.getOrNull(i) ?: return if (y[i].toIntOrNull() != null) -1 else 1
      val q = y.getOrNull(i) ?: return if (p.toIntOrNull() != null) 1 else -1
      val c = if (p.toIntOrNull() != null && q.toIntOrNull() != null) p.toInt().compareTo(q.toInt()) else p.compareTo(q)
      if (c != 0) return c
    }
    return 0
  }
}
