package com.intellij.idea

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Runs one launcher verb as a user would and returns its exit code and what it printed. */
fun launch(vararg args: String): Pair<Int, String> {
  val bytes = ByteArrayOutputStream()
  val code = PrintStream(bytes, true).use { Main.run(args.toList(), it) }
  return code to bytes.toString()
}

/** Writes the files under [dir]: keys are relative paths. */
fun writeFiles(dir: File, files: Map<String, String>): File {
  files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs() }.writeText(text.trimIndent() + "\n") }
  return dir
}

/** A Lightbuild project: an Android app with unit and device tests that depends on a JVM library and on one Maven artifact. */
fun writeSampleProject(dir: File): File = writeFiles(dir, mapOf(
  "project.lightbuild.yaml" to """
    project:
      name: Sample
    modules:
      - //app
      - //lib
    lightbuild:
      version: 0.0.10-alpha01
  """,
  "app/lightbuild.yaml" to """
    platform: android
    type: application
    dependencies:
      module:
        - //lib
      maven:
        - com.google.guava:guava:33.5.0-jre
    tests:
      test:
        runner: junit4
      androidTest:
        runner: androidx.test.runner.AndroidJUnitRunner
    android:
      namespace: com.example.app
      applicationId: com.example.app
      compileSdk:
        version:
          release:
            apiLevel: 35
      minSdk:
        version:
          release:
            apiLevel: 24
  """,
  "lib/lightbuild.yaml" to """
    platform: jvm
    type: library
  """,
  "app/src/test/kotlin/com/example/app/GreeterTest.kt" to """
    package com.example.app

    import org.junit.Test

    class GreeterTest {
      @Test
      fun greets() {
      }
    }
  """,
  "app/src/androidTest/kotlin/com/example/app/GreeterDeviceTest.kt" to """
    package com.example.app

    import org.junit.Test

    class GreeterDeviceTest {
      @Test
      fun greetsOnDevice() {
      }
    }
  """,
))
