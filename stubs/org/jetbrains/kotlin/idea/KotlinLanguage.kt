// Stand-in for the host IDE's Kotlin language.
package org.jetbrains.kotlin.idea

import com.intellij.lang.Language

object KotlinLanguage : Language("kotlin")
