/*
 * Installs a requested Lightbuild distribution version through the Android SDK manager. download
 * builds a package path from the version and hands it to tryToDownload. tryToDownload picks the
 * Android SDK, refreshes the repository manager's sources and package list, and looks the package
 * up. It then prepares and completes an installer, reporting progress through outputListener.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.repository.api.Installer
import com.android.repository.api.RepoManager
import com.android.tools.idea.progress.StudioLoggerProgressIndicator
import com.android.tools.idea.progress.StudioProgressRunner
import com.android.tools.idea.sdk.AndroidSdks
import com.android.tools.idea.sdk.StudioDownloader
import com.android.tools.idea.sdk.install.StudioSdkInstallerUtil
import org.lume.android.cli.distribution.LumeDistributionDownloader

/**
 * Downloads and installs Lightbuild distribution
 */
@Suppress("UnstableApiUsage")
class LightbuildSdkManagerDownloader(
    private val outputListener: (String) -> Unit = {},
) : LumeDistributionDownloader {
  // Returns true or throws, so callers never receive false. A false from tryToDownload (no SDK, no
  // handler, or a failed install step) becomes an IllegalStateException here.
  override fun download(version: String): Boolean {
    // For example, version 1.2 gives build;lightbuild;1.2, the exact key later looked up in the
    // consolidated package map.
    val requestedPackage = "$LIGHTBUILD_COMPONENT_PREFIX$version"

    if (tryToDownload(version, requestedPackage)) {
      return true
    } else {
      throw IllegalStateException("Failed to complete installation for Lightbuild distribution version $version")
    }
  }

  private fun tryToDownload(version: String, packageToInstall: String): Boolean {
    // A missing SDK or handler yields false rather than a specific exception, so download reports
    // only its generic failure message.
    val sdkData = AndroidSdks.getInstance().tryToChooseAndroidSdk() ?: return false

    val handler = sdkData.sdkHandler ?: return false

    val logger = StudioLoggerProgressIndicator(LightbuildSdkManagerDownloader::class.java)
    val manager = handler.getRepoManager(logger)
    // Sources are fetched first, so the synchronous load that follows sees the configured
    // repositories.
    manager.getSources(StudioDownloader(), logger, true)

    manager.loadSynchronously(
      RepoManager.DEFAULT_EXPIRATION_PERIOD_MS,
      runner = StudioProgressRunner(false, "Finding Available SDK Components", null),
      downloader = StudioDownloader()
    )

    // An unknown version yields null here and an exception, not false.
    val pkg = manager.packages.consolidatedPkgs[packageToInstall]

    if (pkg == null) {
      throw IllegalStateException("Unable to download Lightbuild distribution with version $version since it cannot be found in the remote repository.")
    }

    // A package known only locally has no remote part and cannot be installed this way, hence the
    // same error.
    val remote = pkg.remote

    if (remote == null) {
      throw IllegalStateException("Unable to download Lightbuild distribution with version $version since it cannot be found in the remote repository.")
    }

    val installer: Installer = StudioSdkInstallerUtil.createInstallerFactory(handler).createInstaller(
      remote,
      manager,
      StudioDownloader()
    )

    outputListener("Preparing installation for Lightbuild distribution")

    // complete runs only after prepare succeeds. If either step fails, the method falls through to
    // false without sending a message to outputListener.
    if (installer.prepare(logger)) {
      if (installer.complete(logger)) {
        outputListener("Successfully installed Lightbuild distribution version $version")
        return true
      }
    }

    return false
  }
}

private const val LIGHTBUILD_COMPONENT_PREFIX = "build;lightbuild;"
