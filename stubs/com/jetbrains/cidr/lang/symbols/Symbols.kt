// Stand-in for the host IDE's C/C++ symbols and resolution: the file's own functions plus the types its jni.h declares.
package com.jetbrains.cidr.lang.symbols

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.functionSymbols
import com.jetbrains.cidr.lang.psi.includes
import com.jetbrains.cidr.lang.types.CTypeId
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCRealType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import java.io.File

enum class OCSymbolKind { STRUCT_FIELD, FUNCTION_DECLARATION, FUNCTION_PREDECLARATION, TYPEDEF }

class OCSymbol(val name: String, val kind: OCSymbolKind, val containingFile: VirtualFile?, private val definition: PsiElement?) {
  /**
   * Only the stored element is returned, so the typedef symbols made for jni.h names give null,
   * whereas the platform finds their declaration in the header.
   */
  fun locateDefinition(project: Project): PsiElement? = definition
}

class OCSymbolReference private constructor(val name: String, val context: PsiElement) {
  companion object {
    @JvmStatic
    fun getLocalReference(name: String, context: PsiElement) = OCSymbolReference(name, context)
  }
}

class OCResolveContext private constructor(private val file: OCFile?) {
  private val cpp: Boolean by lazy { file?.isCpp == true }
  private val jni: Boolean by lazy { file?.includes("jni.h") == true }

  fun resolveToSymbols(reference: OCSymbolReference): Collection<OCSymbol> {
    val file = file ?: return emptyList()
    val header = if (jni && (reference.name in JNI_TYPES || jniReference(reference.name)))
      listOf(OCSymbol(reference.name, OCSymbolKind.TYPEDEF, file.virtualFile?.parent?.findChild("jni.h") ?: BUILT_IN_JNI_H, null))
    else emptyList()
    return file.functionSymbols().filter { it.name == reference.name } + header
  }

  internal fun resolveType(text: String, display: String? = null): OCType {
    val name = display ?: text.trim().replace(Regex("\\s+"), " ")
    val base = text.split(Regex("[\\s*&]+")).filter { it.isNotEmpty() && it !in QUALIFIERS }.joinToString(" ")
    val stars = text.count { it == '*' }
    var type = baseType(base, if (stars == 0) name else base)
    repeat(stars) { type = OCPointerType(if (it == stars - 1) name else "$base *", type) }
    return type
  }

  private fun jniReference(name: String) = name.startsWith("j") && (name.endsWith("Array") || name in JNI_REFERENCES)

  /**
   * Typedefs other than the listed JNI names are not followed: an unknown name becomes a struct
   * type keyed by its text, unlike the platform, which resolves typedefs.
   */
  private fun baseType(base: String, name: String): OCType {
    if (jni) {
      ((if (cpp) CPP_JNI_TYPES[base] else null) ?: JNI_TYPES[base])?.let { return resolveType(it, name) }
      if (jniReference(base)) return resolveType(if (cpp) "_$base *" else "void *", name)
      if (base == "JNINativeMethod") return OCStructType(name, OCSymbol("<unnamed>", OCSymbolKind.TYPEDEF, null, null), base)
    }
    val words = base.split(' ')
    return when {
      base == "void" -> OCVoidType(name)
      base == "float" -> OCRealType(name, CTypeId.FLOAT)
      base == "double" || base == "long double" -> OCRealType(name, CTypeId.DOUBLE)
      base == "bool" || base == "_Bool" -> OCIntType(name, 1, false)
      // Sizes are fixed here (long and size_t take 8 bytes), whereas the platform takes them from
      // the target's data model.
      base == "size_t" -> OCIntType(name, 8, false)
      FIXED_INT.matches(base) -> FIXED_INT.find(base)!!.groupValues.let { OCIntType(name, it[2].toInt() / 8, it[1].isEmpty()) }
      words.isNotEmpty() && words.all { it in INT_WORDS } -> OCIntType(name, when {
        "char" in words -> 1
        "short" in words -> 2
        "long" in words -> 8
        else -> 4
      }, "unsigned" !in words)
      else -> OCStructType(name, OCSymbol(base, OCSymbolKind.TYPEDEF, null, null), null)
    }
  }

  companion object {
    private val QUALIFIERS = setOf("const", "volatile", "struct", "class", "union", "enum", "restrict", "typename")
    private val INT_WORDS = setOf("signed", "unsigned", "char", "short", "int", "long")
    private val FIXED_INT = Regex("(u?)int(8|16|32|64)_t")
    private val JNI_REFERENCES = setOf("jobject", "jclass", "jstring", "jthrowable", "jarray")
    private val JNI_TYPES = mapOf(
      "jboolean" to "unsigned char", "jbyte" to "signed char", "jchar" to "unsigned short", "jshort" to "short", "jint" to "int",
      "jsize" to "int", "jlong" to "long long", "jfloat" to "float", "jdouble" to "double", "jweak" to "jobject",
      "JNIEnv" to "const struct JNINativeInterface *", "JavaVM" to "const struct JNIInvokeInterface *",
      "jmethodID" to "struct _jmethodID *", "jfieldID" to "struct _jfieldID *",
    )
    private val CPP_JNI_TYPES = mapOf("JNIEnv" to "struct _JNIEnv", "JavaVM" to "struct _JavaVM")
    private val BUILT_IN_JNI_H = object : VirtualFile(File(System.getProperty("java.home"), "include/jni.h")) {}

    @JvmStatic
    fun forPsi(element: PsiElement) = OCResolveContext(element.containingFile as? OCFile)
  }
}
