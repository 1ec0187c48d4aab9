// Stand-in for the host IDE's C/C++ types: resolved types compared by structure, named as written.
package com.jetbrains.cidr.lang.types

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol

enum class CTypeId { FLOAT, DOUBLE }

abstract class OCType(val name: String) {
  protected abstract val key: Any

  fun equalsAfterResolving(typeName: String, context: OCResolveContext): Boolean = this == context.resolveType(typeName)

  override fun equals(other: Any?) = other is OCType && other.javaClass == javaClass && other.key == key
  override fun hashCode() = key.hashCode()
  override fun toString() = name
}

abstract class OCNumericType(name: String) : OCType(name)

class OCIntType(name: String, private val size: Int, val isSigned: Boolean) : OCNumericType(name) {
  override val key: Any get() = size to isSigned

  /**
   * All three arguments are ignored and the size fixed at construction is returned, whereas the
   * platform computes it for the file's target.
   */
  fun getSizeInBytes(file: PsiFile, context: OCResolveContext?, project: Project): Int = size
}

class OCRealType(name: String, val cTypeId: CTypeId) : OCNumericType(name) {
  override val key: Any get() = cTypeId
}

class OCVoidType(name: String) : OCType(name) {
  override val key: Any get() = "void"
}

class OCPointerType(name: String, val refType: OCType) : OCType(name) {
  override val key: Any get() = refType
}

class OCStructType(name: String, val symbol: OCSymbol, val typedefName: String?) : OCType(name) {
  override val key: Any get() = symbol.name to typedefName
}

class OCFunctionType(name: String, val returnType: OCType, val parameterTypes: List<OCType>) : OCType(name) {
  override val key: Any get() = returnType to parameterTypes
}
