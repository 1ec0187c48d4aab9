/*
 * Checks three launcher verbs run in this JVM. new-project renders the Empty Activity template
 * into a Lightbuild project and syncs it; preview builds a target and reports its build events and
 * synced libraries; assistant gives an agent the context of a project. Each test works in its own
 * temporary folder and passes the whole printed text as the message of each assertion.
 */
package com.intellij.idea

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class NewProjectPreviewAssistantTest {
  @get:Rule val tmp = TemporaryFolder()

  @Test
  fun `new-project renders the Empty Activity into app and app-core and syncs both`() {
    val dir = File(tmp.root, "Demo")
    val (code, text) = launch("new-project", dir.path, "Demo", "com.example.demo")
    assertEquals(text, 0, code)
    assertTrue(text, "Created Demo with Lightbuild (Preview)" in text && "Sync result: SUCCESS" in text)
    // app's module line must name app-core, its dependency, and app-core must get a line of its
    // own.
    assertTrue(text, Regex("Module app: .*app-core").containsMatchIn(text) && "\nModule app-core: " in text)
    assertTrue(text, "Wrote AGENTS.md" in text && "Wrote .gitignore" in text)
    val core = File(dir, "app-core/src/main")
    val activity = File(core, "kotlin/com/example/demo/core/MainActivity.kt").readText()
    // The template's sources go under the package name plus .core, and the activity imports
    // Greeting from the ui subpackage below it.
    assertTrue(activity, "package com.example.demo.core\n" in activity && "import com.example.demo.core.ui.Greeting" in activity)
    assertTrue(File(core, "kotlin/com/example/demo/core/ui/Greeting.kt").isFile)
    assertTrue("tools:context=\".MainActivity\"" in File(core, "res/layout/activity_main.xml").readText())
    val manifest = File(core, "AndroidManifest.xml").readText()
    assertTrue(manifest, "android:label=\"app\"" in manifest && "android:name=\".MainActivity\"" in manifest)
    val coreYaml = File(dir, "app-core/lightbuild.yaml").readText()
    // The lazy (.*\n)*? lets any number of lines sit between the test section header and the junit
    // entry.
    assertTrue(coreYaml, "kotlin-stdlib:2.3.20" in coreYaml && Regex("tests:\n  test:\n(.*\n)*? +- junit:junit:4.13.2").containsMatchIn(coreYaml))
    assertTrue("- //app-core" in File(dir, "app/lightbuild.yaml").readText())
  }

  @Test
  fun `preview builds the target, translates the build events and lists the synced libraries`() {
    val dir = writeSampleProject(tmp.newFolder("p"))
    val sdk = tmp.newFolder("sdk")
    // Creates the distribution folder for version 0.0.10-alpha01, which project.lightbuild.yaml
    // names, under the SDK that local.properties points to; invariantSeparatorsPath writes forward
    // slashes on every OS.
    File(sdk, "build/lightbuild/0.0.10-alpha01").mkdirs()
    File(dir, "local.properties").writeText("sdk.dir=${sdk.invariantSeparatorsPath}\n")
    val (code, text) = launch("preview", dir.path, "app", "app/src/test/kotlin/com/example/app/GreeterTest.kt")
    assertEquals(text, 0, code)
    // The compile status is printed before and after the build, UNKNOWN then SUCCESS, around the
    // started and finished events.
    assertTrue(text, "Build target: app\nLast compile status: UNKNOWN\nBuild started: COMPILE\nBuild finished: SUCCESS\nLast compile status: SUCCESS" in text)
    assertTrue(text, Regex("External library: .*guava-33.5.0-jre.jar").containsMatchIn(text))
    // Only the guava jar is listed, so the module dependency on lib does not show up as an
    // external library.
    assertEquals(text, 1, Regex("External library").findAll(text).count())
  }

  @Test
  fun `assistant gives the project context and the skill only for a Lightbuild project`() {
    val dir = writeSampleProject(tmp.newFolder("Sample"))
    val (_, text) = launch("assistant", dir.path)
    assertTrue(text, "The current project's name is Sample\nIts root folder is ${dir.invariantSeparatorsPath}." in text)
    assertTrue(text, "Skill lightbuild-build-and-test: Build a Lightbuild project" in text)
    // A folder without project.lightbuild.yaml must get neither the project context nor the skill.
    val (_, other) = launch("assistant", tmp.newFolder("plain").path)
    assertFalse(other, "Project context" in other || "Skill" in other)
  }
}
