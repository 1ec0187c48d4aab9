// Stand-in for the host IDE's Kotlin names: only what this plug-in calls.
package org.jetbrains.kotlin.name

data class FqName(private val fqName: String) {
  fun asString() = fqName
  /**
   * Root prints empty here; the compiler's FqName prints <root>.
   */
  override fun toString() = fqName

  companion object {
    @JvmField
    val ROOT = FqName("")
  }
}

data class Name private constructor(private val name: String) {
  fun asString() = name
  override fun toString() = name

  companion object {
    @JvmStatic
    fun identifier(name: String) = Name(name)
  }
}

data class ClassId(val packageFqName: FqName, val relativeClassName: FqName) {
  fun asFqNameString() = listOf(packageFqName.asString(), relativeClassName.asString()).filter { it.isNotEmpty() }.joinToString(".")
}
