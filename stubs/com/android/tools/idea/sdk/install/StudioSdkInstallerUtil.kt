// Stand-in for the host IDE's SDK installer: copies a package's source folder into the SDK folder.
package com.android.tools.idea.sdk.install

import com.android.repository.api.Downloader
import com.android.repository.api.Installer
import com.android.repository.api.ProgressIndicator
import com.android.repository.api.RemotePackage
import com.android.repository.api.RepoManager
import com.android.sdklib.repository.AndroidSdkHandler

object StudioSdkInstallerUtil {
  @JvmStatic
  fun createInstallerFactory(handler: AndroidSdkHandler) = InstallerFactory(handler)

  class InstallerFactory(private val handler: AndroidSdkHandler) {
    // The manager and downloader arguments are ignored in this stub, unlike the host IDE's
    // installer, which downloads and unpacks the package archive.
    fun createInstaller(remote: RemotePackage, manager: RepoManager, downloader: Downloader): Installer = object : Installer {
      private val target = handler.location?.resolve(remote.path.replace(';', '/'))

      override fun prepare(progress: ProgressIndicator) = target != null && remote.source.exists()

      override fun complete(progress: ProgressIndicator): Boolean {
        val done = target != null && remote.source.copyRecursively(target, overwrite = true)
        progress.logInfo("Installed ${remote.path}: $done")
        return done
      }
    }
  }
}
