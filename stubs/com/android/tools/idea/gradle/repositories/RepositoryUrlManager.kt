// Stand-in for the host IDE's repository lookup: no network, versions stay as given.
package com.android.tools.idea.gradle.repositories

class RepositoryUrlManager private constructor() {
  companion object {
    private val INSTANCE = RepositoryUrlManager()

    @JvmStatic
    fun get() = INSTANCE
  }
}
