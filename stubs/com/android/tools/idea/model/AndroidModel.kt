// Stand-in for the host IDE's Android module model interface.
package com.android.tools.idea.model

import com.android.sdklib.AndroidVersion
import com.android.tools.lint.detector.api.Desugaring

interface AndroidModel {
  val applicationId: String
  val allApplicationIds: Set<String>
  fun overridesManifestPackage(): Boolean
  val isDebuggable: Boolean
  val minSdkVersion: AndroidVersion
  val runtimeMinSdkVersion: AndroidVersion
  val targetSdkVersion: AndroidVersion?
  val namespacing: Namespacing
  val desugaring: Set<Desugaring>
}

enum class Namespacing { DISABLED, REQUIRED }
