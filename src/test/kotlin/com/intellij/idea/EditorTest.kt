/*
 * Drives the Lightbuild YAML editor features through launch commands on small projects written by
 * project or writeFiles. The checks cover validation problems and the notification on open,
 * annotator ranges, schema choice by file name, and Maven coordinate completion. Positions are
 * given as file:line:column. The schema test checks coverage recursively with assertDescribed,
 * which resolves $ref entries against the schema's definitions.
 */
package com.intellij.idea

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.yaml.snakeyaml.Yaml

class EditorTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Starts from a project file pinning the version and a JVM library module; extra pairs replace
   * those entries by path, since map plus keeps the right-hand value.
   */
  private fun project(version: String, vararg files: Pair<String, String>) = writeFiles(tmp.root, mapOf(
    "project.lightbuild.yaml" to "modules:\n  - //app\nlightbuild:\n  version: $version",
    "app/lightbuild.yaml" to "platform: jvm\ntype: library",
  ) + files).path

  @Test
  fun `open shows the validation problems of both files at their lines and the notification`() {
    // The project asks for 0.0.11-alpha01, which is reported at the project file's start, and the
    // module's indented third line breaks the YAML at the colon after bad.
    val dir = project("0.0.11-alpha01", "app/lightbuild.yaml" to "platform: jvm\ntype: library\n  bad: x")
    val (code, text) = launch("open", dir)
    assertEquals(text, 0, code)
    assertTrue(text, "Problem [Lightbuild Schema] project.lightbuild.yaml:1:1 This project requires Lightbuild version 0.0.11-alpha01" in text)
    assertTrue(text, "Problem [Lightbuild Schema] app/lightbuild.yaml:3:6 YAML syntax error: mapping values are not allowed here" in text)
    assertTrue(text, "Notification: ERROR Lightbuild configuration issues found: Found 2 issues in Lightbuild yaml files [Jump to first error, Update " in text && "Open problems view]" in text)
  }

  @Test
  fun `the annotator marks the token at each problem and warns for an app module with sources`() {
    // colour is not a known key, compileSdk holds a number instead of a mapping, and the source
    // file makes this application module warn.
    val dir = project("0.0.10-alpha01", "app/lightbuild.yaml" to "platform: android\ntype: application\ncolour: blue\nandroid:\n  compileSdk: 35",
                      "app/src/main/kotlin/A.kt" to "")
    val (_, text) = launch("annotate", dir, "app/lightbuild.yaml")
    // Ranges run from start line:column to end line:column, with the end column one past the last
    // character, as in 3:1-3:8 for the six letters of colour.
    assertEquals("""
      ERROR 3:1-3:8 Unknown key 'colour'
      ERROR 5:15-5:17 'android.compileSdk' must be a mapping
      WARNING 1:1-1:10 App modules are not supposed to contain sources. Found source directory in application module at ${File(dir, "app")}
    """.trimIndent(), text.trim())
    // The valid project file yields no annotations.
    assertEquals("No annotations", launch("annotate", dir, "project.lightbuild.yaml").second.trim())
  }

  @Test
  fun `the schema is chosen by file name and each describes the keys the templates write`() {
    val dir = writeFiles(tmp.root, mapOf("app/A.kt" to "", "project.lightbuild.yaml" to """
      project:
        name: "S"
      modules:
        - //app
      repositories:
        - google
      lightbuild:
        version: 0.0.10-alpha01
      build:
        java:
          version: 17
        kotlin: 2.3.20
    """, "app/lightbuild.yaml" to """
      group: "com.ex"
      version: "1.0.0"
      platform: android
      type: application
      dependencies:
        module:
          - //app-core
        maven:
          - a:b:1
      tests:
        test:
          dependencies:
            maven:
              - junit:junit:4.13.2
        androidTest:
          runner: r
      android:
        namespace: "com.ex"
        compileSdk: { version: { release: { apiLevel: 35 } } }
        minSdk: { version: { release: { apiLevel: 35 } } }
        targetSdk: { version: { release: { apiLevel: 35 } } }
        applicationId: "com.ex"
        versionCode: 1
        versionName: "1.0"
    """))
    for ((file, name) in listOf("project.lightbuild.yaml" to "Project", "app/lightbuild.yaml" to "Module")) {
      val line = launch("schema", dir.path, file).second.trim()
      assertTrue(line, line.startsWith("Lightbuild $name JSON Schema: "))
      // The printed line ends with the schema file path after the first ': '.
      val schema = JsonParser.parseString(File(line.substringAfter(": ")).readText()).asJsonObject
      assertDescribed(schema, schema, Yaml().load(File(dir, file).readText()), file)
    }
    assertEquals("No JSON schema for A.kt", launch("schema", dir.path, "app/A.kt").second.trim())
  }

  private fun assertDescribed(root: JsonObject, node: JsonObject, value: Any?, path: String) {
    // Follows a $ref by its last path segment into definitions, and otherwise uses the node
    // itself; only mapping values are descended, so lists and scalars end the check.
    val schema = node.get("\$ref")?.asString?.let { root.getAsJsonObject("definitions").getAsJsonObject(it.substringAfterLast('/')) } ?: node
    (value as? Map<*, *>)?.forEach { (k, v) ->
      val sub = schema.getAsJsonObject("properties")?.getAsJsonObject(k.toString())
      // Every key of a mapping value has to appear in the schema's properties.
      assertTrue("$path: $k", sub != null)
      assertDescribed(root, sub!!, v, "$path.$k")
    }
  }

  @Test
  fun `completion offers registry coordinates matching the prefix only inside a maven list under dependencies`() {
    val registry = tmp.newFile("registry.txt").apply { writeText("com.google.guava:guava:33.5.0-jre\nandroidx.core:core-ktx:1.9.0\njunit:junit:4.13.2\n") }
    // The registry path is read from a system property, which is cleared in finally so other tests
    // do not see it.
    System.setProperty("maven.class.registry.file", registry.path)
    try {
      val dir = project("0.0.10-alpha01", "app/lightbuild.yaml" to
        "platform: jvm\ntype: library\ndependencies:\n  module:\n    - //app\n  maven:\n    - guava\n    - androidx:ktx\nmaven:\n  - guava")
      fun complete(place: String) = launch("complete", dir, "app/lightbuild.yaml:$place").second.trim()
      // At the end of the guava entry inside dependencies.maven, completion gives the guava
      // coordinate, and androidx:ktx narrows the results to core-ktx.
      assertEquals("com.google.guava:guava:33.5.0-jre", complete("7:12"))
      assertEquals("androidx.core:core-ktx:1.9.0", complete("8:19"))
      // An entry in dependencies.module and one in the top-level maven list offer nothing.
      assertEquals("No completions", complete("5:12"))
      assertEquals("No completions", complete("10:10"))
    } finally {
      System.clearProperty("maven.class.registry.file")
    }
  }
}
