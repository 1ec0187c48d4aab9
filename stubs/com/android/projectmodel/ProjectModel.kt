// Stand-in for the host IDE's external library model.
package com.android.projectmodel

import com.android.ide.common.util.PathString

interface ExternalAndroidLibrary {
  val address: String
  val location: PathString?
  val manifestFile: PathString?
  val resFolder: RecursiveResourceFolder?
}

data class RecursiveResourceFolder(val root: PathString)

data class ExternalLibraryImpl(
  override val address: String,
  override val location: PathString?,
  override val manifestFile: PathString?,
  val packageName: String?,
  override val resFolder: RecursiveResourceFolder?,
  val assetsFolder: PathString?,
  val symbolFile: PathString?,
  val resApkFile: PathString?,
) : ExternalAndroidLibrary
