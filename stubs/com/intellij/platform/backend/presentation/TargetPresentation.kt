// Stand-in for the host IDE's presentation of a navigation target.
package com.intellij.platform.backend.presentation

data class TargetPresentation(val presentableText: String, val locationText: String? = null)
