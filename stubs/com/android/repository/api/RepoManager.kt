// Stand-in for the host IDE's SDK repository API: packages are the package directories (holding package.xml or source.properties) of the SDK folder (local) and of the folder system property android.sdk.repository names (remote).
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

  /**
   * Ignores its arguments and always gives an empty list, where the real manager gives the sources
   * it has loaded.
   */
  fun getSources(downloader: Downloader?, progress: ProgressIndicator, forceRefresh: Boolean): List<String> = emptyList()

  fun loadSynchronously(cacheExpirationMs: Long, runner: ProgressRunner? = null, downloader: Downloader? = null) {
    val local = scan(localPath)
    val remote = scan(System.getProperty("android.sdk.repository")?.let(::File))
    packages = RepositoryPackages((local.keys + remote.keys).associateWith { path ->
      UpdatablePackage(local[path]?.let { LocalPackage(path, it) }, remote[path]?.let { RemotePackage(path, it) })
    })
  }

  private fun scan(root: File?): Map<String, File> = root?.walkTopDown()?.maxDepth(4).orEmpty()
    .filter { File(it, "package.xml").isFile || File(it, "source.properties").isFile }
    .associateBy { it.relativeTo(root!!).invariantSeparatorsPath.replace('/', ';') }

  companion object {
    const val DEFAULT_EXPIRATION_PERIOD_MS = 86_400_000L
  }
}
