// Stand-in for the host IDE's SDK handler over an SDK folder (platforms/android-NN).
package com.android.sdklib.repository

import com.android.repository.api.ProgressIndicator
import com.android.repository.api.RepoManager
import com.android.sdklib.AndroidTargetHash
import com.android.sdklib.IAndroidTarget
import java.io.File

class AndroidSdkHandler(val location: File?) {
  fun getRepoManager(progress: ProgressIndicator) = RepoManager(location)

  fun getAndroidTargetManager(progress: ProgressIndicator) = AndroidTargetManager(location)

  class AndroidTargetManager(private val location: File?) {
    // Targets come only from folder names under platforms, unlike the SDK library, which reads
    // installed package metadata.
    fun getTargets(progress: ProgressIndicator): Collection<IAndroidTarget> =
      location?.resolve("platforms")?.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }
        .mapNotNull { dir -> AndroidTargetHash.getVersionFromHash(dir.name)?.let { IAndroidTarget(dir, it) } }
  }
}
