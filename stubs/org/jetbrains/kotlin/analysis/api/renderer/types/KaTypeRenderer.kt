// Stand-in for the host IDE's Kotlin analysis type renderer.
package org.jetbrains.kotlin.analysis.api.renderer.types

import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType

class KaTypeRenderer(private val shortNames: Boolean) {
  /**
   * Any type that is not a class type falls back to toString here.
   */
  fun render(type: KaType): String = when (type) {
    is KaClassType -> (if (shortNames) type.classId.relativeClassName.asString().substringAfterLast('.') else type.classId.asFqNameString()) +
      type.typeArguments.takeIf { it.isNotEmpty() }?.joinToString(", ", "<", ">") { it.type?.let(::render) ?: "*" }.orEmpty() +
      if (type.isMarkedNullable) "?" else ""
    else -> type.toString()
  }
}
