// Stand-in for the Lightbuild tool's YAML parser: SnakeYAML nodes checked against the project/module keys, problems with 1-based line:column.
package org.lume.cli.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.io.StringReader
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.MarkedYAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag

internal class Y(val v: Any?, val file: File, val line: Int, val col: Int) {
  val s: String? get() = v as? String
  val list: List<Y> get() = (v as? List<*>)?.filterIsInstance<Y>() ?: emptyList()
  fun at(path: String): Y? = path.split('.').fold(this as Y?) { y, k -> (y?.v as? Map<*, *>)?.get(k) as? Y }
  var keyLoc: ProblemLocation? = null
  val loc get() = ProblemLocation(file, line, col)
}

class LumeConfig(val version: String?)

class ProjectConfig internal constructor(internal val y: Y?) {
  val lume: LumeConfig? = y?.at("lightbuild")?.let { LumeConfig(it.at("version")?.s) }
}

class ModuleConfig internal constructor(internal val y: Y?) {
  val platform: String? = y?.at("platform")?.s
  val type: String? = y?.at("type")?.s
}

data class ParseResult<T>(val config: T)

object YamlParser {
  private val DEPS = mapOf("module" to "l", "maven" to "l")
  private val SDK = mapOf("version" to mapOf("release" to mapOf("apiLevel" to "i")))
  private val SUITE = mapOf("runner" to "s", "dependencies" to DEPS)
  private val PROJECT = mapOf(
    "project" to mapOf("name" to "s"), "modules" to "l", "repositories" to "l", "lightbuild" to mapOf("version" to "s"),
    "build" to mapOf("java" to mapOf("version" to "s"), "kotlin" to "s"))
  private val MODULE = mapOf(
    "group" to "s", "version" to "s", "platform" to "s:android|jvm", "type" to "s:application|library|test", "dependencies" to DEPS,
    "tests" to mapOf("test" to SUITE, "androidTest" to SUITE),
    "android" to mapOf("namespace" to "s", "compileSdk" to SDK, "minSdk" to SDK, "targetSdk" to SDK, "applicationId" to "s",
                       "versionCode" to "i", "versionName" to "s"))

  fun parseProject(text: String, file: File, collectingReporter: ProblemReporter, collectDiagnostics: Boolean = false) =
    ParseResult(ProjectConfig(read(text, file, collectingReporter, collectDiagnostics, PROJECT)))

  fun parseProject(file: File, reporter: ProblemReporter, strict: Boolean = false) =
    parseProject(text(file, reporter), file, reporter, strict)

  fun parseModule(text: String, file: File, reporter: ProblemReporter, collectDiagnostics: Boolean = false) =
    ParseResult(ModuleConfig(read(text, file, reporter, collectDiagnostics, MODULE)))

  fun parseModule(file: File, reporter: ProblemReporter, strict: Boolean = false) =
    parseModule(text(file, reporter), file, reporter, strict)

  fun discoverModuleDirs(projectDir: File, reporter: ProblemReporter): List<File> {
    val file = File(projectDir, "project.lightbuild.yaml")
    if (!file.isFile) {
      reporter.report("MissingFile", Severity.FATAL, "No project.lightbuild.yaml in $projectDir", location = ProblemLocation(file))
      return emptyList()
    }
    val silent = object : ProblemReporter {
      override val hasErrors = false
      override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?,
                          detail1: Any?, detail2: Any?) {}
    }
    return modules(parseProject(file, silent).config.y, projectDir, reporter).map { it.second }
  }

  internal fun modules(y: Y?, projectDir: File, reporter: ProblemReporter): List<Pair<Y, File>> =
    y?.at("modules")?.list.orEmpty().mapNotNull { item ->
      val path = item.s?.takeIf { it.startsWith("//") && it.length > 2 }?.removePrefix("//")
      val dir = path?.let { File(projectDir, it) }
      when {
        dir == null -> problem(reporter, "InvalidValue", "Module '${item.s}' must be written //path", item)
        !dir.isDirectory -> problem(reporter, "MissingModule", "Module //$path has no folder $dir", item)
        !File(dir, "lightbuild.yaml").isFile -> problem(reporter, "MissingModule", "Module //$path has no lightbuild.yaml", item)
        else -> return@mapNotNull item to dir
      }
      null
    }

  private fun problem(reporter: ProblemReporter, id: String, message: String, y: Y, severity: Severity = Severity.ERROR) =
    reporter.report(id, severity, message, location = y.loc)

  private fun text(file: File, reporter: ProblemReporter): String = try {
    file.readText()
  } catch (e: Exception) {
    reporter.report("MissingFile", Severity.FATAL, "Cannot read $file: ${e.message}", e, ProblemLocation(file))
    ""
  }

  private fun read(text: String, file: File, reporter: ProblemReporter, strict: Boolean, schema: Map<String, Any>): Y? {
    val node: Node? = try {
      Yaml().compose(StringReader(text))
    } catch (e: MarkedYAMLException) {
      val mark = e.problemMark ?: e.contextMark
      reporter.report("YamlSyntaxError", Severity.ERROR, "YAML syntax error: ${e.problem ?: e.message}", e,
                      ProblemLocation(file, (mark?.line ?: 0) + 1, (mark?.column ?: 0) + 1))
      return null
    } catch (e: Exception) {
      reporter.report("YamlSyntaxError", Severity.ERROR, "YAML syntax error: ${e.message}", e, ProblemLocation(file))
      return null
    }
    val y = node?.let { convert(it, file) } ?: Y(emptyMap<String, Y>(), file, 1, 1)
    check(y, schema, "", reporter, if (strict) Severity.ERROR else Severity.WARNING)
    return y.takeIf { it.v is Map<*, *> }
  }

  private fun convert(n: Node, file: File): Y = Y(when (n) {
    is MappingNode -> n.value.associate { t ->
      ((t.keyNode as? ScalarNode)?.value ?: "") to convert(t.valueNode, file).also {
        it.keyLoc = ProblemLocation(file, t.keyNode.startMark.line + 1, t.keyNode.startMark.column + 1)
      }
    }
    is SequenceNode -> n.value.map { convert(it, file) }
    is ScalarNode -> if (n.tag == Tag.NULL) null else n.value
    else -> null
  }, file, n.startMark.line + 1, n.startMark.column + 1)

  private fun check(y: Y, kind: Any, where: String, reporter: ProblemReporter, severity: Severity) {
    val name = where.ifEmpty { "document" }
    if (kind is Map<*, *>) {
      if (y.v == null) return
      val map = y.v as? Map<*, *> ?: return problem(reporter, "InvalidType", "'$name' must be a mapping", y, severity)
      for ((k, v) in map) {
        v as Y
        val sub = kind[k]
        if (sub == null) reporter.report("UnknownKey", severity, "Unknown key '$k'" + (if (where.isEmpty()) "" else " in '$where'"),
                                         location = v.keyLoc ?: v.loc)
        else check(v, sub, if (where.isEmpty()) "$k" else "$where.$k", reporter, severity)
      }
      return
    }
    val k = kind as String
    when {
      y.v == null -> {}
      k == "l" -> if (y.v !is List<*> || y.list.any { it.v !is String }) problem(reporter, "InvalidType", "'$name' must be a list of values", y, severity)
      y.v !is String -> problem(reporter, "InvalidType", "'$name' must be a single value", y, severity)
      k == "i" && y.s!!.toIntOrNull() == null -> problem(reporter, "InvalidType", "'$name' must be an integer", y, severity)
      k.startsWith("s:") && y.s !in k.substring(2).split('|') ->
        problem(reporter, "InvalidValue", "'$name' must be one of ${k.substring(2).replace("|", ", ")}", y, severity)
    }
  }
}
