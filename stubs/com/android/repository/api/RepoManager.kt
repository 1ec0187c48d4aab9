// Stand-in for the host IDE's SDK repository API: local packages are the SDK folder's package directories; there is no remote repository.
package com.android.repository.api

import java.io.File

interface ProgressIndicator {
  fun logInfo(message: String) {}
  fun logWarning(message: String) {}
}

interface ProgressRunner

interface Downloader

class LocalPackage(val path: String, val location: File)

class RemotePackage(val path: String, val source: File)

class UpdatablePackage(val local: LocalPackage?, val remote: RemotePackage?)

class RepositoryPackages(val consolidatedPkgs: Map<String, UpdatablePackage>)

interface Installer {
  fun prepare(progress: ProgressIndicator): Boolean
  fun complete(progress: ProgressIndicator): Boolean
}

class RepoManager(val localPath: File?) {
  @Volatile var packages = RepositoryPackages(emptyMap())
    private set

  fun getSources(downloader: Downloader?, progress: ProgressIndicator, forceRefresh: Boolean): List<String> = emptyList()

  fun loadSynchronously(cacheExpirationMs: Long, runner: ProgressRunner? = null, downloader: Downloader? = null) {
    val root = localPath ?: return
    packages = RepositoryPackages(root.walkTopDown().maxDepth(4)
      .filter { File(it, "package.xml").isFile || File(it, "source.properties").isFile }
      .map { LocalPackage(it.relativeTo(root).invariantSeparatorsPath.replace('/', ';'), it) }
      .associate { it.path to UpdatablePackage(it, null) })
  }

  companion object {
    const val DEFAULT_EXPIRATION_PERIOD_MS = 86_400_000L
  }
}
