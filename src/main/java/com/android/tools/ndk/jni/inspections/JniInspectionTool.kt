package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.SimpleParameterDeclaration
import com.android.tools.ndk.jni.utils.resolvePrimitiveJniType
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCType

abstract class JniInspectionTool(val inspectionType: JniInspectionEvent.JniInspectionType) : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor = object : PsiElementVisitor() {}

  /** A fix named [name] in family [familyName] that runs [fix]. */
  fun quickFix(familyName: String, name: String = familyName, fix: (Project, ProblemDescriptor) -> Boolean): LocalQuickFix =
    object : LocalQuickFix {
      override fun getFamilyName() = familyName
      override fun getName() = name
      override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        fix(project, descriptor)
      }
    }
}

/** Registers a problem on C/C++ PSI, skipping elements with no text of their own (e.g. from a macro expansion). */
fun ProblemsHolder.registerOcProblem(element: PsiElement, message: String, type: ProblemHighlightType, vararg fixes: LocalQuickFix) {
  if (element.isValid && element.textLength > 0) registerProblem(element, message, type, *fixes)
}

/** Merges signatures that have the same parameter and return types, whatever the parameter names. */
fun List<List<SimpleParameterDeclaration>>.unify(): List<List<SimpleParameterDeclaration>> = distinctBy { it.map { p -> p.type } }

/** Whether a C/C++ type (a function's: its return type) is the JNI type [jniType] as the file's `jni.h` defines it. */
@Suppress("UNUSED_PARAMETER")
fun OCType.isCompatibleWithJniType(file: PsiFile, jniType: String, cpp: Boolean): Boolean {
  val type = (this as? OCFunctionType)?.returnType ?: this
  if (type is OCNumericType) return type.resolvePrimitiveJniType(file)?.toJniType() == jniType
  return type.equalsAfterResolving(jniType, OCResolveContext.forPsi(file))
}

fun ProblemDescriptor.replaceAtHighlighted(text: String): Boolean = changeHighlighted(text, true)

fun ProblemDescriptor.insertAtHighlighted(text: String): Boolean = changeHighlighted(text, false)

private fun ProblemDescriptor.changeHighlighted(text: String, replace: Boolean): Boolean {
  val element = psiElement
  val range = element.textRange
  OCChangeUtil.changeText(element.project, element.containingFile, range.startOffset, if (replace) range.length else 0, text, true)
  return true
}
