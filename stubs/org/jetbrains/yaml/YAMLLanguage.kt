// Stand-in for the host IDE's YAML language.
package org.jetbrains.yaml

import com.intellij.lang.Language

class YAMLLanguage private constructor() : Language("yaml") {
  companion object {
    @JvmField
    val INSTANCE = YAMLLanguage()
  }
}
