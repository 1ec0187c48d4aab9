// Stand-in for the host IDE's Android utility extensions: only what this plug-in calls.
package com.android.tools.idea.util

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.android.facet.AndroidFacet
import java.io.File

fun Module.findAndroidModule(): Module? = takeIf { AndroidFacet.getInstance(it) != null }

fun VirtualFile.toIoFile(): File = File(path)
