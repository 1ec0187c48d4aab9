// Stand-in for the host IDE's Kotlin source-style type renderers.
package org.jetbrains.kotlin.analysis.api.renderer.types.impl

import org.jetbrains.kotlin.analysis.api.renderer.types.KaTypeRenderer

object KaTypeRendererForSource {
  @JvmField val WITH_SHORT_NAMES = KaTypeRenderer(shortNames = true)
}
