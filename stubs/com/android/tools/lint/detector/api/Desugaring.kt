// Stand-in for the host IDE's lint desugaring kinds.
package com.android.tools.lint.detector.api

import java.util.EnumSet

enum class Desugaring {
  LAMBDAS, METHOD_REFERENCES, TRY_WITH_RESOURCES, INTERFACE_METHODS;

  companion object {
    @JvmField val DEFAULT: Set<Desugaring> = EnumSet.allOf(Desugaring::class.java)
  }
}
