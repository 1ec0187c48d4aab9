/*
 * Represents a method on either side of JNI: a C/C++ function or a Java/Kotlin method, each giving
 * its PSI element and name identifier. fromPsiElement chooses the kind from the PSI element. With
 * nativeOnly it drops C functions whose name is not a JNI symbol and JVM methods that are not
 * native.
 */
package com.android.tools.ndk.jni.model

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition
import org.jetbrains.kotlin.psi.KtFunction

abstract class MethodInfo {
  abstract val psiElement: PsiElement

  abstract fun getNameIdentifier(): PsiElement

  companion object {
    /** With [nativeOnly], only native JVM methods and C functions with a JNI name qualify. */
    @JvmStatic
    fun fromPsiElement(element: PsiElement, nativeOnly: Boolean): MethodInfo? = when (element) {
      is OCFunctionDeclaration -> element.name?.let { NativeMethodInfo(element, JniNativeMethodId.fromFunctionName(it)) }
        ?.takeIf { !nativeOnly || it.nativeMethodId != null }
      is PsiMethod -> JvmMethodInfo.fromJavaMethod(element)?.takeIf { !nativeOnly || it.isNative }
      is KtFunction -> JvmMethodInfo.fromKotlinFunction(element)?.takeIf { !nativeOnly || it.isNative }
      else -> null
    }
  }
}

class NativeMethodInfo(override val psiElement: OCFunctionDeclaration, val nativeMethodId: JniNativeMethodId?) : MethodInfo() {
  val isDefinition: Boolean get() = psiElement is OCFunctionDefinition

  /**
   * Falls back to the whole declaration when there is no name identifier.
   */
  override fun getNameIdentifier(): PsiElement = psiElement.nameIdentifier ?: psiElement
}
