/*
 * Flags C/C++ function declarations named `JNI_OnLoad` or `JNI_OnUnload` whose return type or two
 * parameters differ from the expected JNI forms, and offers a quick fix for each finding.
 * `buildVisitor` matches on the function name and passes in the expected return type.
 * `inspectDeclaration` then checks the return type, and then the parameter count or the two
 * parameter types. Every quick fix rewrites source text inside a write action. Each inspection is
 * timed, and a random sample of the timings is sent as a performance event.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.runWriteAction
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import java.time.Duration
import java.time.Instant

/**
 * Inspection that checks the return type and parameters of `JNI_OnLoad` and `JNI_OnUnload`
 * against the expected `(JavaVM* vm, void* unused)` signature.
 */

class JniOnloadInspection : JniInspectionTool(JniInspectionEvent.JniInspectionType.ONLOAD_INSPECTION_EVENT) {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        // When C++ support is disabled for the project, the returned visitor overrides nothing, so
        // no problems are registered.
        if (LanguageUtils.getInstance().isCppSupportDisabled(holder.project)) {
            return object : PsiElementVisitor() {}
        }
        return object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                // Elements that are not function declarations, and declarations without a name,
                // are skipped.
                val decl = element as? OCFunctionDeclaration ?: return
                val functionName = decl.name ?: return

                // The name must match exactly, so any other spelling produces no check.
                when (functionName) {
                    "JNI_OnLoad" -> {
                        inspectDeclaration(decl, holder, "jint")
                    }
                    "JNI_OnUnload" -> {
                        inspectDeclaration(decl, holder, "void")
                    }
                }
            }
        }
    }

    private fun inspectDeclaration(decl: OCFunctionDeclaration, holder: ProblemsHolder, returnTypeName: String) {
        val project = decl.project
        JniUsageEventReporter(project, inspectionType)
        // The start time is taken before any check. The `finally` block therefore measures the
        // whole inspection, including runs that leave through one of the early `return`s below.
        val startTime = Instant.now()
        try {
            // The return type is compared by name within the declaration's own resolve context,
            // for example `jint` for `JNI_OnLoad`.
            if (!decl.returnType.equalsAfterResolving(returnTypeName, OCResolveContext.forPsi(decl))) {
                // The problem is attached to the return type element, or to the whole declaration
                // if there is none. In that case the quick fix changes nothing but still returns
                // true.
                holder.registerProblem(
                    decl.returnTypeElement ?: decl,
                    "Wrong type",
                    ProblemHighlightType.WEAK_WARNING,
                    quickFix("Fix type","Change return type to '$returnTypeName'") { project, _ ->
                        runWriteAction {
                            decl.returnTypeElement?.let {
                                OCChangeUtil.changeText(project, decl.containingFile, it.textOffset, it.textLength, returnTypeName, true)
                            }
                        }
                        true
                    }
                )
            }

            // Each parameter count gets its own message. A null parameter list falls to the empty
            // `null` branch, so no parameter problems are reported.
            when (decl.parameters?.size) {
                0 -> holder.registerProblem(
                    decl,
                    "Not enough parameters",
                    ProblemHighlightType.WEAK_WARNING,
                    quickFix("Add parameters") { project, _ ->
                        runWriteAction {
                            // The fix replaces the whole text range of the parameter list with the
                            // full two-parameter signature. If the list is absent by the time the
                            // fix runs, the write action simply ends.
                            val textOffset = decl.parameterList?.textOffset ?: return@runWriteAction
                            val textLength = decl.parameterList?.textLength ?: return@runWriteAction
                            OCChangeUtil.changeText(project, decl.containingFile, textOffset, textLength,"(JavaVM* vm, void* unused)", true)
                        }
                        true
                    }
                )
                1 -> {
                    // This `return` leaves `inspectDeclaration` entirely, but the timing in
                    // `finally` still runs.
                    val parameterList = decl.parameterList ?: return
                    holder.registerProblem(
                        parameterList,
                        "Not enough parameters",
                        ProblemHighlightType.WEAK_WARNING,
                        quickFix("Add parameters") { project, _ ->
                            runWriteAction {
                                val textOffset = parameterList.textOffset
                                val textLength = parameterList.textLength
                                // The existing first parameter name is kept. For example,
                                // `(JavaVM* jvm)` becomes `(JavaVM * jvm, void* unused)`, and `vm`
                                // is used only when that parameter has no name.
                                val firstParamName = decl.parameters?.get(0)?.name ?: "vm"
                                OCChangeUtil.changeText(project, decl.containingFile, textOffset, textLength,"(JavaVM * $firstParamName, void* unused)", true)
                            }
                            true
                        }
                    )
                }
                // The two parameters are checked one after the other, so one declaration can
                // receive two "Wrong type" problems.
                2 -> {
                    val firstParamType = decl.parameters?.get(0)?.type
                    // A parameter whose type is null is not checked.
                    if (firstParamType != null && !firstParamType.equalsAfterResolving("JavaVM *", OCResolveContext.forPsi(decl))) {
                        val firstParameter = decl.parameters?.get(0) ?: return
                        holder.registerProblem(
                            firstParameter,
                            "Wrong type",
                            ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                            quickFix("Change type","Change type to JavaVM *") { project, _ ->
                                runWriteAction {
                                    val varName: String = firstParameter.name
                                    // The text of the parameter's parent element is replaced with
                                    // the new type and the current name, for example `JavaVM *vm`.
                                    OCChangeUtil.changeText(project, firstParameter.containingFile, firstParameter.parent.textOffset, firstParameter.parent.textLength, "JavaVM *$varName", true)
                                }
                                true
                            }
                        )
                    }
                    val secondParamType = decl.parameters?.get(1)?.type
                    if (secondParamType != null && !secondParamType.equalsAfterResolving("void *", OCResolveContext.forPsi(decl))) {
                        val secondParameter = decl.parameters?.get(1) ?: return
                        holder.registerProblem(
                            secondParameter,
                            "Wrong type",
                            ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                            quickFix("Change type", "Change type to void *") { project, _ ->
                                runWriteAction {
                                    val varName: String = secondParameter.name
                                    OCChangeUtil.changeText(project, secondParameter.containingFile, secondParameter.parent.textOffset, secondParameter.parent.textLength, "void *$varName", true)
                                }
                                true
                            }
                        )
                    }
                }
                // A null parameter list is left alone.
                null -> { }
                else -> {
                    // For three or more parameters, the first two names are kept. For example,
                    // `(JavaVM* a, void* b, int c)` is rewritten to `(JavaVM* a, void *b)`.
                    val firstParamName = decl.parameters?.get(0)?.name ?: "vm"
                    val secondParamName = decl.parameters?.get(1)?.name ?: "unused"
                    val parameterList = decl.parameterList ?: return
                    holder.registerProblem(
                        parameterList.navigationElement,
                        "Too many parameters",
                        ProblemHighlightType.LIKE_UNKNOWN_SYMBOL,
                        quickFix("Reduce parameter list length") { project, _ ->
                            runWriteAction {
                                val textOffset = parameterList.textOffset
                                val textLength = parameterList.textLength
                                OCChangeUtil.changeText(project, decl.containingFile, textOffset, textLength,"(JavaVM* $firstParamName, void *$secondParamName)", true)
                            }
                            true
                        }
                    )
                }
            }
        } finally {
            // Report the inspection duration for a sample of roughly one call in 100.
            if (random.nextInt(100) == 0) {
                // The end time is read only when the event is sampled.
                val endTime = Instant.now()
                project.sendJniEvent(
                    JniInspectionEvent.newBuilder()
                        .setType(inspectionType)
                        .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
                        .setPerformanceEvent(
                            JniInspectionEvent.PerformanceEvent.newBuilder()
                                .setDelayMs(Duration.between(startTime, endTime).toMillis().toInt())
                        )
                )
            }
        }
    }
}
