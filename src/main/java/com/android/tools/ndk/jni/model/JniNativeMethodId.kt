/*
 * Models JVM class names and the JNI native function names built from them, in both directions.
 * FullyQualifiedClassName splits a name into package and nested-class parts and renders the
 * slash-and-dollar internal form. JniNativeMethodId mangles that form, the method name and
 * optionally the argument descriptors into a `Java_...` symbol. fromFunctionName parses such a
 * symbol back and keeps the result only if mangling it again gives the same name.
 */
package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiClass

data class FullyQualifiedClassName(val packages: List<String>, val classes: List<String>) {
  /** The JVM internal form, e.g. `com/example/Outer$Inner`. */
  val internalName: String get() = (packages + classes.joinToString("$")).joinToString("/")

  companion object {
    @JvmStatic
    fun fromJavaClass(cls: PsiClass): FullyQualifiedClassName? {
      // Walks outward through containing classes and reverses the list, so the outermost class
      // comes first and its qualified name, minus the last segment, gives the packages; any
      // unnamed class makes the result null.
      val chain = generateSequence(cls) { it.containingClass }.toList().asReversed()
      val qualifiedName = chain.first().qualifiedName ?: return null
      return FullyQualifiedClassName(qualifiedName.split('.').dropLast(1), chain.map { it.name ?: return null })
    }

    @JvmStatic
    fun fromString(name: String): FullyQualifiedClassName =
      name.split('.').let { FullyQualifiedClassName(it.dropLast(1), it.last().split('$')) }

    @JvmStatic
    fun fromInternalName(name: String): FullyQualifiedClassName =
      name.split('/').let { FullyQualifiedClassName(it.dropLast(1), it.last().split('$')) }
  }
}

data class JvmMethodId(val className: FullyQualifiedClassName, val methodName: String, val methodType: String)

/** A JNI symbol; [args] null means the short form without the argument signature. */
data class JniNativeMethodId(val className: FullyQualifiedClassName, val methodName: String, val args: List<JvmType>?) {
  /**
   * For class com/ex/A_B, method run and args [I, Ljava/lang/String; this gives
   * Java_com_ex_A_1B_run___3ILjava_lang_String_2.
   */
  val functionName: String
    get() = "Java_${mangle(className.internalName)}_${mangle(methodName)}" +
            args?.let { "__" + mangle(it.joinToString("") { arg -> arg.toJvmType() }) }.orEmpty()

  companion object {
    // Any character other than an ASCII letter or digit, or one of / _ ; [, becomes _0 followed by
    // four lowercase hex digits, e.g. '$' becomes _00024.
    private fun mangle(text: String) = buildString {
      for (c in text) when (c) {
        '/' -> append('_')
        '_' -> append("_1")
        ';' -> append("_2")
        '[' -> append("_3")
        in 'a'..'z', in 'A'..'Z', in '0'..'9' -> append(c)
        else -> append("_0%04x".format(c.code))
      }
    }

    /** Parses a JNI function name back into its parts; null when [name] is not one. */
    @JvmStatic
    fun fromFunctionName(name: String): JniNativeMethodId? {
      if (!name.startsWith("Java_")) return null
      val parts = mutableListOf(StringBuilder())
      var args: StringBuilder? = null
      var i = 5
      // Undoes the escapes: _0 plus four hex digits gives one character, and _1, _2, _3 give _ ;
      // [. The first plain __ starts the argument part. After that a plain _ means '/', and before
      // it a plain _ starts a new name part.
      while (i < name.length) {
        val c = name[i++]
        val current = args ?: parts.last()
        when {
          c != '_' -> current.append(c)
          // Hex that cannot be parsed rejects the whole name; i skips the '0' and the four digits.
          name.getOrNull(i) == '0' -> current.append(name.substring(i + 1, minOf(i + 5, name.length)).toIntOrNull(16)?.toChar() ?: return null).also { i += 5 }
          name.getOrNull(i) in '1'..'3' -> current.append("_;["[name[i++] - '1'])
          args == null && name.getOrNull(i) == '_' && name.getOrNull(i + 1) !in '0'..'3' -> args = StringBuilder().also { i++ }
          args != null -> current.append('/')
          else -> parts += StringBuilder()
        }
      }
      // A class part and a method part are both required, and none may be empty.
      if (parts.size < 2 || parts.any { it.isEmpty() }) return null
      val id = JniNativeMethodId(
        FullyQualifiedClassName.fromInternalName(parts.dropLast(1).joinToString("/")), parts.last().toString(),
        args?.let { JvmType.fromDescriptors(it.toString()) ?: return null })
      // Rejects names that decode but mangle differently, e.g. an uppercase hex escape, so only
      // exact JNI names are returned.
      return id.takeIf { it.functionName == name }
    }
  }
}

data class SimpleParameterDeclaration(val type: String, val name: String) {
  constructor(typeAndName: Pair<String, String>) : this(typeAndName.first, typeAndName.second)

  /**
   * Pointer types are joined to the name without a space, e.g. char* and s give char*s.
   */
  override fun toString() = if (type.endsWith("*")) "$type$name" else "$type $name"
}
