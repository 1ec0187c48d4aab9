/*
 * Represents JVM types as primitives, classes and arrays, and converts between Java source names,
 * Kotlin analysis types, JVM descriptors and JNI C type names. Equality and hashing use the
 * descriptor only, so two class types that differ only in their throwable flag are equal. The
 * throwable flag matters only when picking the JNI name.
 */
package com.android.tools.ndk.jni.model

import com.android.tools.ndk.jni.utils.isThrowable
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType

sealed class JvmType {
  abstract fun toJvmType(): String
  abstract fun toShortJavaType(): String
  abstract fun toJniType(): String

  override fun equals(other: Any?) = other is JvmType && other.toJvmType() == toJvmType()
  override fun hashCode() = toJvmType().hashCode()
  override fun toString() = toJvmType()

  companion object {
    @JvmStatic
    fun fromJavaType(type: PsiType): JvmType? {
      // The greedy regex removes everything from the first < to the last >, and varargs become
      // arrays, e.g. java.util.Map<K,V>... becomes java.util.Map[].
      val text = type.canonicalText.replace(Regex("<.*>"), "").replace("...", "[]").trim()
      return fromJavaName(text, type.isThrowable())
    }

    private fun fromJavaName(name: String, throwable: Boolean): JvmType? {
      // Each trailing [] adds one array level; array elements never keep the throwable flag.
      if (name.endsWith("[]")) return fromJavaName(name.dropLast(2).trim(), false)?.let { JvmArrayType(it) }
      PRIMITIVE_TYPES.firstOrNull { it.javaName == name }?.let { return it }
      // Bare names in JAVA_LANG get the java.lang prefix. The first capitalized segment starts the
      // class part and later segments join with $, e.g. com.ex.Outer.Inner gives
      // com/ex/Outer$Inner; with no capitalized segment only the last segment counts as a class.
      val parts = (if ('.' !in name && name in JAVA_LANG) "java.lang.$name" else name).split('.')
      val firstClass = parts.indexOfFirst { it.firstOrNull()?.isUpperCase() == true }.takeIf { it >= 0 } ?: (parts.size - 1)
      return JvmClassType(
        (parts.take(firstClass) + parts.drop(firstClass).joinToString("$")).joinToString("/"), throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun fromKtType(session: KaSession, type: KaType, isReturnType: Boolean = false): JvmType? {
      val classType = type as? KaClassType ?: return null
      val name = classType.classId.asFqNameString()
      // kotlin.Int and similar types map to primitives, and nullable ones are boxed (Int? gives
      // java/lang/Integer). Unit is void only as a return type; elsewhere it is kotlin/Unit.
      PRIMITIVE_TYPES.firstOrNull { "kotlin." + it.kotlinName == name }?.let {
        return if (it == VOID_TYPE) (if (isReturnType) VOID_TYPE else JvmClassType("kotlin/Unit"))
        else if (classType.isMarkedNullable) it.boxed else it
      }
      // kotlin.IntArray and the other primitive array types become arrays of that primitive.
      PRIMITIVE_TYPES.firstOrNull { "kotlin." + it.kotlinName + "Array" == name }?.let { return JvmArrayType(it) }
      if (name == "kotlin.Array") {
        // Array<T> elements are always references: primitives are boxed and unresolved elements
        // become Object, e.g. Array<Int> gives [Ljava/lang/Integer;.
        val element = classType.typeArguments.firstOrNull()?.type?.let { fromKtType(session, it) }
        return JvmArrayType((element as? JvmPrimitiveType)?.boxed ?: element ?: JvmClassType("java/lang/Object"))
      }
      KOTLIN_TO_JAVA[name]?.let { return JvmClassType(it) }
      // Names like kotlin.IllegalStateException map to the same simple name in java/lang and carry
      // the throwable flag.
      if (name.matches(KOTLIN_THROWABLE)) return JvmClassType("java/lang/" + name.removePrefix("kotlin."), true)
      val classId = classType.classId
      // Any other class: package segments joined with /, nested classes with $.
      return JvmClassType(
        (classId.packageFqName.asString().split('.').filter { it.isNotEmpty() } +
          classId.relativeClassName.asString().replace('.', '$')).joinToString("/"))
    }

    @JvmStatic
    fun fromDescriptors(descriptors: String): List<JvmType>? {
      var i = 0
      // Reads one type per call and moves i forward: [ recurses for the element, and L reads up to
      // the next ;. An unknown character or a missing ; makes the whole result null, e.g. I[J
      // gives int, long[], while an empty string gives an empty list.
      fun next(): JvmType? = when (val c = descriptors.getOrNull(i++)) {
        null -> null
        '[' -> next()?.let { JvmArrayType(it) }
        'L' -> descriptors.indexOf(';', i).takeIf { it > 0 }?.let { end -> JvmClassType(descriptors.substring(i, end)).also { i = end + 1 } }
        else -> PRIMITIVE_TYPES.firstOrNull { it.toJvmType() == c.toString() }
      }
      val types = mutableListOf<JvmType>()
      while (i < descriptors.length) types += next() ?: return null
      return types
    }
  }
}

class JvmPrimitiveType internal constructor(private val descriptor: String, val javaName: String) : JvmType() {
  override fun toJvmType() = descriptor
  override fun toShortJavaType() = javaName
  /**
   * void stays void and other primitives get a j prefix, e.g. jint.
   */
  override fun toJniType() = if (this == VOID_TYPE) "void" else "j$javaName"
  internal val kotlinName get() = if (this == VOID_TYPE) "Unit" else javaName.replaceFirstChar { it.uppercase() }
  /**
   * int and char box to Integer and Character; other primitives use their capitalized name, e.g.
   * java/lang/Long.
   */
  internal val boxed get() = JvmClassType("java/lang/" + when (javaName) { "int" -> "Integer"; "char" -> "Character"; else -> kotlinName })
}

class JvmClassType(val internalName: String, private val throwable: Boolean = false) : JvmType() {
  override fun toJvmType() = "L$internalName;"
  /**
   * Drops the package and writes nested classes with dots, e.g. com/ex/Outer$Inner gives
   * Outer.Inner.
   */
  override fun toShortJavaType() = internalName.substringAfterLast('/').replace('$', '.')
  override fun toJniType() = when {
    internalName == "java/lang/String" -> "jstring"
    internalName == "java/lang/Class" -> "jclass"
    // Apart from Throwable itself, a throwable class is recognized only through the flag given at
    // construction.
    throwable || internalName == "java/lang/Throwable" -> "jthrowable"
    else -> "jobject"
  }
}

class JvmArrayType(val elementType: JvmType) : JvmType() {
  override fun toJvmType() = "[" + elementType.toJvmType()
  override fun toShortJavaType() = elementType.toShortJavaType() + "[]"
  /**
   * e.g. int[] gives jintArray; arrays of objects or of arrays give jobjectArray.
   */
  override fun toJniType() = if (elementType is JvmPrimitiveType) "j${elementType.javaName}Array" else "jobjectArray"
}

val BOOLEAN_TYPE = JvmPrimitiveType("Z", "boolean")
val BYTE_TYPE = JvmPrimitiveType("B", "byte")
val CHAR_TYPE = JvmPrimitiveType("C", "char")
val SHORT_TYPE = JvmPrimitiveType("S", "short")
val INT_TYPE = JvmPrimitiveType("I", "int")
val LONG_TYPE = JvmPrimitiveType("J", "long")
val FLOAT_TYPE = JvmPrimitiveType("F", "float")
val DOUBLE_TYPE = JvmPrimitiveType("D", "double")
val VOID_TYPE = JvmPrimitiveType("V", "void")

/**
 * The parsers search this list for the first match by Java name, Kotlin name or descriptor.
 */
private val PRIMITIVE_TYPES = listOf(BOOLEAN_TYPE, BYTE_TYPE, CHAR_TYPE, SHORT_TYPE, INT_TYPE, LONG_TYPE, FLOAT_TYPE, DOUBLE_TYPE, VOID_TYPE)

private val KOTLIN_THROWABLE = Regex("kotlin\\.\\w*(Throwable|Exception|Error)")

/**
 * Short names that fromJavaName qualifies with java.lang.
 */
private val JAVA_LANG = setOf("String", "Object", "Class", "Throwable", "Exception")

/**
 * Kotlin classes whose JVM class has a different name; nullability is not checked for these.
 */
private val KOTLIN_TO_JAVA = mapOf(
  "kotlin.Any" to "java/lang/Object", "kotlin.String" to "java/lang/String", "kotlin.CharSequence" to "java/lang/CharSequence",
  "kotlin.Number" to "java/lang/Number",
  "kotlin.collections.List" to "java/util/List", "kotlin.collections.Set" to "java/util/Set",
  "kotlin.collections.Map" to "java/util/Map", "kotlin.collections.Collection" to "java/util/Collection",
)
