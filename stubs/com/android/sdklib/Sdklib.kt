// Stand-in for the host IDE's SDK library: versions, target hashes and the platforms found in an SDK folder.
package com.android.sdklib

import java.io.File

data class AndroidVersion @JvmOverloads constructor(val apiLevel: Int, val codename: String? = null) {
  val isPreview: Boolean get() = codename != null
  val platformHashString: String get() = "android-" + (codename ?: apiLevel)

  companion object {
    @JvmField val DEFAULT = AndroidVersion(1)
  }
}

object AndroidTargetHash {
  @JvmStatic
  fun getVersionFromHash(hash: String): AndroidVersion? {
    val name = hash.substringAfterLast(':').removePrefix("android-").substringBefore("-ext")
    if (name.isEmpty()) return null
    return name.toIntOrNull()?.let { AndroidVersion(it) } ?: AndroidVersion(0, name).takeIf { name.first().isUpperCase() }
  }
}

class IAndroidTarget(val location: File, val version: AndroidVersion) {
  /**
   * Here isPlatform is always true, unlike the SDK library's IAndroidTarget, which reports false
   * for add-on targets.
   */
  val isPlatform: Boolean get() = true
  val hashString: String get() = version.platformHashString
}

object SdkVersionInfo {
  @JvmStatic
  fun camelCaseToUnderlines(string: String): String =
    string.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").lowercase()
}
