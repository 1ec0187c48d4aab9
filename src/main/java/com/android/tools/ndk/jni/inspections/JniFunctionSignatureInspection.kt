/*
 * Checks a C/C++ function that is bound to Java or Kotlin native methods, and reports where its
 * return and parameter types disagree with them. The visitor collects the linked methods and turns
 * each into one parameter list whose last entry holds the return type. It sends that list to
 * inspectMethodSignature, or it reports a conflict when the lists differ. Each problem comes with
 * a quick fix that renames, retypes, inserts or deletes code in a write action. About one visit in
 * a hundred also sends a timing event.
 */
package com.android.tools.ndk.jni.inspections

import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.MethodInfo
import com.android.tools.ndk.jni.model.NativeMethodInfo
import com.android.tools.ndk.jni.model.SimpleParameterDeclaration
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.JniUsageEventReporter
import com.android.tools.ndk.jni.utils.random
import com.android.tools.ndk.jni.utils.sendJniEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent.EventCategory
import com.google.wireless.android.sdk.stats.JniInspectionEvent.JniInspectionType.PARAMETERS_INSPECTION_EVENT
import com.intellij.codeInspection.ProblemHighlightType.GENERIC_ERROR
import com.intellij.codeInspection.ProblemHighlightType.INFORMATION
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runWriteAction
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.util.text.OrdinalFormat
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.refactoring.util.OCChangeUtil
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import java.time.Duration
import java.time.Instant

/**
 * Inspection that suggests when the signature of a JNI function is incompatible with its actual
 * counter part.
 */
class JniFunctionSignatureInspection : JniInspectionTool(PARAMETERS_INSPECTION_EVENT) {
    override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
        // When C++ support is disabled for the project, the visitor that is returned has no
        // overrides, so nothing is ever reported.
        if (LanguageUtils.getInstance().isCppSupportDisabled(holder.project)) return object : PsiElementVisitor() {}
        return object : PsiElementVisitor() {
            override fun visitElement(element: PsiElement) {
                // Only elements that yield a NativeMethodInfo go on. Any other element leaves
                // here, before the timer starts and before the finally block.
                val methodInfo = MethodInfo.fromPsiElement(element, false) as? NativeMethodInfo ?: return
                val project = element.project
                JniUsageEventReporter(project, inspectionType)
                val start = Instant.now()
                try {
                    // Retrieve PSI element.
                    val psiElement = methodInfo.psiElement
                    val psiProject = psiElement.project
                    val manuallyRegistered =
                        JniMethodResolver.getInstance(psiProject).resolveManuallyRegistered(methodInfo)
                    val implicitlyLinked =
                        methodInfo.nativeMethodId?.let { JniMethodResolver.getInstance(psiProject)
                            .resolveImplicitlyLinkedNativeMethod(it) }.orEmpty()
                    // A method can be found both by manual registration and by implicit linking.
                    // distinct keeps it from being counted twice, which matters because
                    // methodInfos.size drives the informational report below.
                    val methodInfos = (manuallyRegistered + implicitlyLinked).distinct()
                    // Each linked method becomes its JNI parameter list plus a trailing entry
                    // named return_value that carries the JNI return type. This lets the return
                    // type take part in the comparison, and inspectMethodSignature later splits it
                    // off again with dropLast(1) and last().
                    val methodSignatures: List<List<SimpleParameterDeclaration>> =
                        methodInfos.map { nativeMethodInfo: JvmMethodInfo ->
                            nativeMethodInfo.generateNativeParameterDeclarations() +
                                    listOf(
                                        SimpleParameterDeclaration(
                                            nativeMethodInfo.returnType.toJniType(), "return_value"
                                        )
                                    )
                        }.unify()
                    // With no name identifier there is nowhere to anchor a report, so nothing at
                    // all is reported, not even parameter type errors.
                    psiElement.nameIdentifier?.let { nameIdentifier ->
                        val quickFixes = if (manuallyRegistered.isEmpty()) {
                            // Rename fixes are offered only when no manual registration exists.
                            // There is one fix per implicitly linked method, and each replaces the
                            // highlighted name with that method's JNI function name. With manual
                            // registrations the fix array is empty.
                            implicitlyLinked.map { nativeMethodInfo ->
                                quickFix("Specialize JNI function",
                                    "Specialize to ${nativeMethodInfo.description}")
                                { _, descriptor ->
                                    runWriteAction {
                                        // replace at highlight
                                        descriptor.replaceAtHighlighted(
                                            nativeMethodInfo.toJniNativeMethodId(false).functionName)
                                    }
                                }
                            }.toTypedArray()
                        } else {
                            emptyArray()
                        }
                        // The code treats one remaining signature as agreement among all linked
                        // methods, and more than one as a conflict. For example, two linked
                        // methods that leave two signatures take the else branch.
                        when (methodSignatures.size) {
                            // This return is non-local from the inline let, so it leaves
                            // visitElement itself. The finally block still runs.
                            0 -> return

                            1 -> {
                                val methodSignature = methodSignatures.single()
                                inspectMethodSignature(psiElement, holder, methodSignature.dropLast(1),
                                    methodSignature.last().type)

                                // The informational note is only registered when isOnTheFly is
                                // true, and only when several methods share the single signature.
                                if (methodInfos.size > 1 && isOnTheFly) {
                                    // NOTE: we consider that if 1 JNI function matches multiple Java/Kotlin ones, and that
                                    // the signature is compatible with all of them, the signature is correct.
                                    holder.registerOcProblem(nameIdentifier, "Multiple methods are linked to this JNI method.",
                                        INFORMATION, *quickFixes)
                                }
                            }

                            else -> {
                                // Methods are incompatible.
                                holder.registerOcProblem(nameIdentifier, "Multiple incompatible methods are linked to this JNI method.",
                                    GENERIC_ERROR, *quickFixes)
                            }
                        }
                    }

                } finally {
                    // Report performance.
                    if (random.nextInt(100) == 0) {
                        // The end time is read inside finally, so early returns and exceptions are
                        // timed too. The delay is stored as milliseconds narrowed to Int.
                        val end = Instant.now()
                        project.sendJniEvent(JniInspectionEvent.newBuilder().setType(
                            inspectionType).setEventCategory(EventCategory.PERFORMANCE_EVENT).setPerformanceEvent(
                                JniInspectionEvent.PerformanceEvent.newBuilder().setDelayMs(
                                    Duration.between(start, end).toMillis().toInt())))
                    }
                }
            }
        }
    }

    /**
     * Inspect the [element]'s signature to match [expectedParameterDeclarations] and [returnType]
     */
    private fun inspectMethodSignature(
        element: OCFunctionDeclaration, holder: ProblemsHolder,
        expectedParameterDeclarations: List<SimpleParameterDeclaration>, returnType: String
    ) {
        // The C or C++ kind of the file is worked out once and passed to every compatibility check
        // below.
        val cpp = OCLanguageKindCalculator.calculateLanguageKindFast(element.containingFile).isCpp
        val actualReturnTypeElement = element.returnTypeElement?.originalElement
        // A return type mismatch is reported only when the return type element exists, because it
        // is the highlight target that the fix replaces.
        if (!element.resolvedType.isCompatibleWithJniType(element.containingFile, returnType, cpp) &&
            actualReturnTypeElement != null) {
            holder.registerOcProblem(actualReturnTypeElement,
                "Incorrect return type ${element.returnType.name}, which should have been $returnType.", GENERIC_ERROR,
                quickFix("Fix return type of JNI function", "Fix return type of ${element.name}.")
                { _, descriptor ->
                    runWriteAction {
                        descriptor.replaceAtHighlighted(returnType)
                    }
                })
        }
        // Without a parameter list, the parameter checks are skipped, but a return type problem
        // found above still stands.
        val parameterList = element.parameterList ?: return
        parameterList.parameterDeclarations?.let { actualParameterDeclarations ->
            val size = minOf(expectedParameterDeclarations.size, actualParameterDeclarations.size)
            // Only the common prefix is compared position by position. With 4 expected and 3
            // actual parameters, size is 3, so indices 0 to 2 are checked and the fourth is
            // handled as missing below.
            for (i in 0 until size) {
                val actualParameterDeclaration = actualParameterDeclarations[i]
                val expectedParameterDeclaration = expectedParameterDeclarations[i]
                val declarator = actualParameterDeclaration.declarator
                val declaratorType = declarator?.resolvedType
                // A declaration with no declarator, or one whose type does not resolve, is
                // reported as incorrect just like a type mismatch.
                if (declarator == null || declaratorType == null || !declaratorType.isCompatibleWithJniType(element.containingFile,
                        expectedParameterDeclaration.type, cpp)) {
                    // Report incompatible type.
                    val parameterName = actualParameterDeclaration.declarator?.name.takeIf { it != "<unnamed>" }
                    // The text falls back to an ordinal when the name is absent or is the
                    // placeholder "<unnamed>". For example, an unnamed parameter at index 1 is
                    // described as "the 2nd parameter".
                    val parameterDescription = parameterName?.let {
                        "parameter '$it'"
                    } ?: "the ${OrdinalFormat.formatEnglish(i + 1L)} parameter"
                    holder.registerOcProblem(actualParameterDeclaration,
                        "Incorrect type for $parameterDescription, which should have type '${expectedParameterDeclaration.type}'.",
                        GENERIC_ERROR, quickFix("Fix parameter type of JNI function", "Fix type of $parameterDescription")
                        { _, descriptor ->
                            runWriteAction {
                                // The replacement keeps the user's own parameter name when there
                                // is one, and takes the expected name otherwise.
                                descriptor.replaceAtHighlighted(expectedParameterDeclaration.copy(
                                    name = parameterName ?: expectedParameterDeclaration.name).toString())
                            }
                        })
                }
            }

            // Suggest parameters to insert if too few parameters.
            if (actualParameterDeclarations.size < expectedParameterDeclarations.size) {
                // This is the tail of the expected list past the compared prefix. With 4 expected
                // and 3 actual, subList(3, 4) holds one entry, so the message reads "Missing
                // parameter" with no trailing s.
                val missingParameterDeclarations =
                    expectedParameterDeclarations.subList(
                        size, expectedParameterDeclarations.size)
                // The last child of the parameter list is used as the highlight, and the fix
                // inserts text at that spot.
                val rightParenthesis = parameterList.lastChild
                holder.registerOcProblem(
                    rightParenthesis, "Missing parameter${ "s".takeUnless { missingParameterDeclarations.size == 1 }.orEmpty() }: ${
                        missingParameterDeclarations.joinToString { "'$it'" }
                    }.", GENERIC_ERROR,
                    quickFix("Insert missing parameters") { _, descriptor ->
                        runWriteAction {
                            // A leading ", " is added only when parameters already exist. With an
                            // empty list, the missing declarations are inserted bare.
                            descriptor.insertAtHighlighted(
                                "${", ".takeIf { actualParameterDeclarations.isNotEmpty() }.orEmpty()}${
                                    missingParameterDeclarations.joinToString()
                                }")
                        }
                    })
            } else if (actualParameterDeclarations.size > expectedParameterDeclarations.size) {
                // These are the actual declarations past the compared prefix, in their source
                // order.
                val unexpectedParameterDeclarations = actualParameterDeclarations.subList(
                    size,
                    actualParameterDeclarations.size)
                // Each extra declaration gets its own problem. The fix attached to any of them
                // deletes every extra declaration, not just the highlighted one.
                for (unexpectedParameterDeclaration in unexpectedParameterDeclarations) {
                    holder.registerOcProblem(unexpectedParameterDeclaration, "Unexpected parameter declaration.",
                        GENERIC_ERROR, quickFix(
                            "Remove extra parameters",
                            "Remove extra parameter${ "s".takeUnless { unexpectedParameterDeclarations.size == 1 }.orEmpty() }")
                        { _, _ ->
                            ApplicationManager.getApplication().runWriteAction(Runnable {
                                // The deletions run one after another inside a single write
                                // action.
                                for (parameterDeclaration in unexpectedParameterDeclarations) {
                                    OCChangeUtil.delete(parameterDeclaration)
                                }
                            })
                            true
                        })
                }
            }
        }
    }
}
