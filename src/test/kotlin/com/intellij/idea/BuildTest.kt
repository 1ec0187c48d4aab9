/*
 * Builds the sample app through launch with an empty SDK folder, so the Lightbuild distribution
 * has to come from the repository in android.sdk.repository. The checks cover the install, the
 * build events, the build-topic lines and the result.
 */
package com.intellij.idea

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class BuildTest {
  @get:Rule val tmp = TemporaryFolder()

  @After fun clear() {
    System.clearProperty("android.sdk.path")
    System.clearProperty("android.sdk.repository")
  }

  /**
   * Each call sets a fresh empty SDK path and, when one is given, a repository path; the After
   * hook clears both properties.
   */
  private fun build(repository: File?): Triple<Int, String, File> {
    val sdk = tmp.newFolder("sdk")
    System.setProperty("android.sdk.path", sdk.path)
    repository?.let { System.setProperty("android.sdk.repository", it.path) }
    val (code, text) = launch("build", writeSampleProject(tmp.newFolder("project")).path, "app")
    return Triple(code, text, sdk)
  }

  @Test
  fun `make module fetches the missing distribution from the local repository and builds the APK`() {
    // The repository holds only a package.xml for the version, which is enough for it to be copied
    // into the SDK.
    val repository = writeFiles(tmp.newFolder("repository"), mapOf("build/lightbuild/0.0.10-alpha01/package.xml" to "<package/>"))
    val (code, text, sdk) = build(repository)
    assertEquals(text, 0, code)
    assertTrue(text, "Successfully installed Lightbuild distribution version 0.0.10-alpha01" in text)
    assertTrue(File(sdk, "build/lightbuild/0.0.10-alpha01/package.xml").isFile)
    assertTrue(text, "StartEvent: //app:assemble\nOutputBuildEvent: Task //app:assemble EXECUTING" in text)
    assertTrue(text, "FinishEvent: //app:assemble [SUCCESS]" in text && "FinishEvent: finished [SUCCESS]" in text)
    // The topic sees a COMPILE_OR_ASSEMBLE start and a SUCCESS completion, and the build manager
    // keeps SUCCESS as its last result.
    assertTrue(text, "Build topic: started COMPILE_OR_ASSEMBLE, completed SUCCESS\nResult: SUCCESS\nLast build result: SUCCESS" in text)
    assertTrue(File(tmp.root, "project/app/build/outputs/apk/app.apk").isFile)
  }

  @Test
  fun `a distribution missing from the repository fails the build with the downloader's message`() {
    val (code, text, sdk) = build(null)
    assertEquals(text, 1, code)
    assertTrue(text, "Result: FAILED: Unable to download Lightbuild distribution with version 0.0.10-alpha01 since it cannot be found in the remote repository." in text)
    assertTrue(text, "FinishEvent: failed [FAILED]" in text && "completed FAILED" in text && "Last build result: FAILED" in text)
    // A failed download leaves no version directory behind in the SDK.
    assertTrue(!File(sdk, "build/lightbuild/0.0.10-alpha01").exists())
  }
}
