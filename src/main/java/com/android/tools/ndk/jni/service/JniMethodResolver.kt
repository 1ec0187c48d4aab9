/*
 * Answers JNI navigation queries by rescanning the project on every call. Java and Kotlin files
 * under the base directory supply native methods, and the C/C++ sources of the workspace
 * configurations supply functions and registration tables. A function is linked to a method
 * implicitly when its name equals the mangled JNI name, or explicitly when a table entry's name
 * and signature match the method and its third field names the function. Nothing is cached, so
 * each query scans the whole project again.
 */
package com.android.tools.ndk.jni.service

import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.JniNativeMethodId
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.utils.findAllNativeFunctions
import com.android.tools.ndk.jni.utils.findAllNativeMethods
import com.android.tools.ndk.jni.utils.isMethodNameInJniNativeMethodInitializer
import com.android.tools.ndk.projectFiles
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.workspace.OCWorkspace
import org.jetbrains.kotlin.psi.KtFile

/** Links Java/Kotlin native methods and C/C++ functions, by JNI name or through `JNINativeMethod` tables. */
class JniMethodResolver(private val project: Project) {
  /** One `{"name", "signature", function}` entry; [classes] are the class names quoted in the same file. */
  private class Registration(val method: String, val signature: String, val function: String, val classes: Set<String>) {
    /**
     * If the file quotes no class names, the entry matches the method in any class; otherwise the
     * method's internal class name must be among them.
     */
    fun matches(info: JvmMethodInfo) = info.methodName == method && info.methodType == signature &&
                                       (classes.isEmpty() || info.className.internalName in classes)
  }

  private fun nativeMethods(): List<JvmMethodInfo> {
    val psiManager = PsiManager.getInstance(project)
    return project.projectFiles { it.extension == "java" || it.extension == "kt" }.flatMap { file ->
      when (val psi = psiManager.findFile(file)) {
        is PsiJavaFile -> psi.findAllNativeMethods().mapNotNull { JvmMethodInfo.fromJavaMethod(it) }
        is KtFile -> psi.findAllNativeFunctions().mapNotNull { JvmMethodInfo.fromKotlinFunction(it) }
        else -> emptyList()
      }
    }
  }

  private fun nativeFiles(): List<OCFile> {
    val psiManager = PsiManager.getInstance(project)
    // Sources shared by several configurations are taken only once.
    return OCWorkspace.getInstance(project).configurations.flatMap { it.sources }.distinct()
      .mapNotNull { psiManager.findFile(it) as? OCFile }
  }

  private fun registrations(): List<Registration> = nativeFiles().flatMap { file ->
    val classes = CLASS_LITERAL.findAll(file.text).map { it.groupValues[1] }.toSet()
    PsiTreeUtil.findChildrenOfType(file, OCLiteralExpression::class.java)
      .filter { it.isMethodNameInJniNativeMethodInitializer(false) }
      .mapNotNull { literal ->
        val values = (literal.parent as OCCompoundInitializer).initializerExpressions.map { it.text.trim() }
        // Takes the last identifier in the third field, e.g. (void *) nativeRun gives nativeRun;
        // entries without one are skipped.
        val function = values.getOrNull(2)?.let { FUNCTION_REFERENCE.find(it)?.value } ?: return@mapNotNull null
        Registration(values[0].trim('"'), values[1].trim('"'), function, classes)
      }
  }

  /**
   * True only when at least two native methods of the class have this name.
   */
  fun isOverloaded(className: FullyQualifiedClassName, methodName: String): Boolean =
    nativeMethods().count { it.className == className && it.methodName == methodName } > 1

  fun resolveImplicitlyLinkedNativeMethod(id: JniNativeMethodId): List<JvmMethodInfo> = nativeMethods().filter {
    // An id with no args matches every overload; an id with args must match the parameter types in
    // order.
    it.className == id.className && it.methodName == id.methodName && (id.args == null || id.args == it.args.map { arg -> arg.second })
  }

  fun resolveManuallyRegistered(info: NativeMethodInfo): List<JvmMethodInfo> {
    // Tables are matched by the C function's bare name, so functions with the same name in
    // different files share registrations.
    val registrations = registrations().filter { it.function == info.psiElement.name }
    if (registrations.isEmpty()) return emptyList()
    return nativeMethods().filter { method -> registrations.any { it.matches(method) } }
  }

  fun resolveJavaOrKotlinMethod(info: JvmMethodInfo): List<NativeMethodInfo> {
    // Accepts both JNI name forms of the method, plus any function bound to it by a matching table
    // entry.
    val names = setOf(info.toJniNativeMethodId(true).functionName, info.toJniNativeMethodId(false).functionName) +
                registrations().filter { it.matches(info) }.map { it.function }
    return nativeFiles().flatMap { PsiTreeUtil.findChildrenOfType(it, OCFunctionDeclaration::class.java) }
      .filter { it.name in names }
      .map { NativeMethodInfo(it, it.name?.let(JniNativeMethodId::fromFunctionName)) }
  }

  companion object {
    private val CLASS_LITERAL = Regex("\"([\\w$]+(?:/[\\w$]+)+)\"")
    private val FUNCTION_REFERENCE = Regex("\\w+(?=\\W*$)")

    @JvmStatic
    fun getInstance(project: Project): JniMethodResolver = project.getService(JniMethodResolver::class.java)
  }
}
