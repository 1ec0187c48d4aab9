// Stand-in for the host IDE's support-library to AndroidX coordinate mapping.
package com.android.support

object AndroidxNameUtils {
  /**
   * Only these six artifacts are mapped, and any other coordinate comes back unchanged, unlike the
   * host's full support-library table.
   */
  private val ARTIFACTS = mapOf(
    "com.android.support:appcompat-v7" to "androidx.appcompat:appcompat",
    "com.android.support:design" to "com.google.android.material:material",
    "com.android.support:support-v4" to "androidx.legacy:legacy-support-v4",
    "com.android.support.constraint:constraint-layout" to "androidx.constraintlayout:constraintlayout",
    "com.android.support.test:runner" to "androidx.test:runner",
    "com.android.support.test.espresso:espresso-core" to "androidx.test.espresso:espresso-core",
  )

  @JvmStatic
  fun getVersionedCoordinateMapping(coordinate: String): String {
    val parts = coordinate.split(':')
    val mapped = ARTIFACTS[parts.take(2).joinToString(":")] ?: return coordinate
    return if (parts.size > 2) "$mapped:+" else mapped
  }
}
