/*
 * Opens Lightbuild projects through Main.open and checks what sync makes of them: the printed
 * report, the modules, the results that listeners on PROJECT_SYSTEM_SYNC_TOPIC see, the feature
 * flag, and each module's Android type. open captures what Main.open prints and also returns the
 * Project, so tests can query ModuleManager and the project system afterwards. Edits go through
 * the virtual file system with setBinaryContent. Tests then poll or wait on a queue, because the
 * new sync ends later on other threads.
 */
package com.intellij.idea

import com.android.tools.idea.projectsystem.AndroidModuleSystem.Type
import com.android.tools.idea.projectsystem.PROJECT_SYSTEM_SYNC_TOPIC
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager
import com.android.tools.idea.projectsystem.ProjectSystemSyncManager.SyncResult
import com.android.tools.idea.projectsystem.lightbuild.LightbuildBuildSystemFilePreviewServices
import com.android.tools.idea.projectsystem.getProjectSystem
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.jetbrains.android.facet.AndroidFacet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SyncTest {
  @get:Rule val tmp = TemporaryFolder()

  private fun open(dir: File): Pair<Project, String> {
    val bytes = ByteArrayOutputStream()
    val project = Main.open(dir.path, PrintStream(bytes, true))
    return project to bytes.toString()
  }

  /**
   * Returned as a set, so membership checks ignore order.
   */
  private fun moduleNames(project: Project) = ModuleManager.getInstance(project).getModules().map { it.name }.toSet()

  @Test
  fun `open prints roots, facets, dependencies, libraries and run configurations`() {
    val (_, text) = open(writeSampleProject(tmp.root))
    assertTrue(text, "facet Android (android)" in text && "PROJECT_TYPE\" value=\"0\"" in text)
    // app's dependency line must list the module source first, then an entry in angle brackets,
    // then lib, then guava, in that order.
    assertTrue(text, Regex("Module app\n(.*\n)*? {2}dependencies: <Module source>, < .* >, lib, com.google.guava:guava:33.5.0-jre").containsMatchIn(text))
    assertTrue(text, "Library com.google.guava:guava:33.5.0-jre" in text)
    assertTrue(text, "Selected run configuration: app" in text)
    assertTrue(text, "sync.lightbuild" in text)
  }

  @Test
  fun `an edit of a module file syncs again, looking it up does not, and a removed module's build target has no module`() {
    val dir = writeSampleProject(tmp.root)
    val (project, _) = open(dir)
    assertFalse(moduleNames(project).contains("lib-test"))
    val syncs = AtomicInteger()
    // Counts every sync result published from here on.
    project.messageBus.connect().subscribe(PROJECT_SYSTEM_SYNC_TOPIC, ProjectSystemSyncManager.SyncResultListener { syncs.incrementAndGet() })
    // Looking up the file and waiting for the IDE to go idle must publish no sync result, so the
    // count is still 0.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(dir, "lib/lightbuild.yaml"))!!
    Main.waitForIdle()
    assertEquals(0, syncs.get())
    // Adding a test section to lib makes sync create a lib-test module; the loop polls every 100
    // ms for up to 30 seconds.
    file.setBinaryContent("platform: jvm\ntype: library\ntests:\n  test:\n    runner: junit4\n".toByteArray())
    val deadline = System.currentTimeMillis() + 30_000
    while ("lib-test" !in moduleNames(project) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    assertTrue(moduleNames(project).toString(), "lib-test" in moduleNames(project))
    val libTest = ModuleManager.getInstance(project).findModuleByName("lib-test")!!
    val target = LightbuildBuildSystemFilePreviewServices().buildTargets.from(libTest, file)
    // Removing the section again deletes lib-test. The second wait gets 30 more seconds past the
    // first deadline, and the target made for lib-test must then have no module.
    file.setBinaryContent("platform: jvm\ntype: library\n".toByteArray())
    while ("lib-test" in moduleNames(project) && System.currentTimeMillis() < deadline + 30_000) Thread.sleep(100)
    assertNull(target.moduleIfNotDisposed)
  }

  @Test
  fun `a broken module file fails the sync, and a sync listener reads that result`() {
    val dir = writeSampleProject(tmp.newFolder("broken"))
    // The unclosed bracket makes the YAML unparseable.
    File(dir, "lib/lightbuild.yaml").writeText("platform: jvm\ntype: [library\n")
    val (_, text) = open(dir)
    assertTrue(text, "Sync result: FAILURE" in text)
    val good = writeSampleProject(tmp.newFolder("good"))
    val (project, _) = open(good)
    val read = LinkedBlockingQueue<SyncResult>()
    project.messageBus.connect().subscribe(PROJECT_SYSTEM_SYNC_TOPIC, ProjectSystemSyncManager.SyncResultListener {
      // The listener ignores the event and asks the sync manager for its last result, so the
      // FAILURE must already be stored when listeners are told.
      read += project.getProjectSystem().getSyncManager().getLastSyncResult()
    })
    LocalFileSystem.getInstance().refreshAndFindFileByIoFile(File(good, "lib/lightbuild.yaml"))!!.setBinaryContent("platform: jvm\ntype: [library\n".toByteArray())
    // poll gives null if no result arrives within 30 seconds, which fails the comparison.
    assertEquals(SyncResult.FAILURE, read.poll(30, TimeUnit.SECONDS))
  }

  @Test
  fun `with the flag off a Lightbuild project is not synced and the user is told`() {
    // The flag is a JVM-wide property, so finally clears it to keep later tests in this JVM
    // syncing.
    System.setProperty("lightbuild.enable", "false")
    try {
      val (_, text) = open(writeSampleProject(tmp.root))
      assertTrue(text, "Lightbuild Support Disabled" in text && "Read more" in text)
      assertFalse(text, "Project system: LightbuildProjectSystem" in text)
    } finally {
      System.clearProperty("lightbuild.enable")
    }
  }

  @Test
  fun `module systems and source providers follow each module's platform`() {
    val (project, _) = open(writeSampleProject(tmp.root))
    val system = project.getProjectSystem()
    val modules = ModuleManager.getInstance(project).getModules().associateBy { it.name }
    // Keyed by module name: app is an application, app-androidTest a library, and lib and
    // app-holder are not Android modules.
    val types = modules.mapValues { system.getModuleSystem(it.value).type }
    assertEquals(Type.TYPE_APP, types["app"])
    assertEquals(Type.TYPE_LIBRARY, types["app-androidTest"])
    assertEquals(Type.TYPE_NON_ANDROID, types["lib"])
    assertEquals(Type.TYPE_NON_ANDROID, types["app-holder"])
    assertEquals(setOf("com.example.app"), system.getKnownApplicationIds())
    assertEquals(35, system.getModuleSystem(modules.getValue("app")).androidModel!!.minSdkVersion.apiLevel)
    val app = system.getSourceProvidersFactory().createSourceProvidersFor(AndroidFacet.getInstance(modules.getValue("app"))!!)!!
    // The main source provider's manifest must be app/src/main/AndroidManifest.xml; the URL is
    // also the failure message.
    assertTrue(app.mainIdeaSourceProvider.manifestFileUrl, app.mainIdeaSourceProvider.manifestFileUrl.endsWith("app/src/main/AndroidManifest.xml"))
  }
}
