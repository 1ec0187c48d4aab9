// Stand-in for the host IDE's SDK extension functions: only what this plug-in calls.
package com.android.tools.idea.sdk.extensions

import com.intellij.openapi.projectRoots.Sdk

fun Sdk.isEqualTo(other: Sdk): Boolean = this === other || (name == other.name && homePath == other.homePath)
