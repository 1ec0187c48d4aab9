// Stand-in for the host IDE's Kotlin analysis types: class types with their arguments and nullability.
package org.jetbrains.kotlin.analysis.api.types

import org.jetbrains.kotlin.name.ClassId

abstract class KaType {
  abstract val isMarkedNullable: Boolean
}

class KaClassType(val classId: ClassId, val typeArguments: List<KaTypeProjection>, override val isMarkedNullable: Boolean) : KaType()

class KaTypeProjection(val type: KaType?)
