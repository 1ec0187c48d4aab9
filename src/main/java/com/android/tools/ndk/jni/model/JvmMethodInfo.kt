/*
 * Builds JVM-level descriptions of Java methods and Kotlin functions from PSI, covering owning
 * class, name, typed arguments, return type and static/native/constructor flags. It then turns
 * them into JNI artifacts: method type descriptors, native method ids, and C or C++ stub text with
 * JNI parameter lists. Both factories run inside a read action, and the Kotlin path also resolves
 * types through an Analysis API session. As a ModificationTracker, each instance reports its
 * file's modification stamp, captured at construction, so anything keyed on it goes stale once the
 * file is edited or the element becomes invalid.
 */
package com.android.tools.ndk.jni.model

import com.android.sdklib.SdkVersionInfo
import com.android.tools.ndk.jni.service.JniMethodResolver
import com.android.tools.ndk.jni.utils.NameGenerator
import com.android.tools.ndk.jni.utils.getContainingJvmClass
import com.android.tools.ndk.jni.utils.getJvmName
import com.android.tools.ndk.jni.utils.isNative
import com.android.tools.ndk.jni.utils.isStatic
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.util.ModificationTracker
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import org.jetbrains.kotlin.analysis.api.KaSession
import org.jetbrains.kotlin.analysis.api.analyzeOnEdt
import org.jetbrains.kotlin.analysis.api.renderer.types.impl.KaTypeRendererForSource
import org.jetbrains.kotlin.psi.KtConstructor
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.types.Variance

/**
 * Being a data class, equality and hashing cover every constructor property, including psiElement,
 * so two infos for distinct elements with identical signatures are not equal.
 */
data class JvmMethodInfo(
    val className: FullyQualifiedClassName,
    val methodName: String,
    val args: List<Pair<String, JvmType>>,
    val returnType: JvmType,
    val isStatic: Boolean,
    val isNative: Boolean,
    val isConstructor: Boolean,
    override val psiElement: PsiElement,
) : MethodInfo(), ModificationTracker {
    companion object {
        @JvmStatic
        fun fromJavaMethod(method: PsiMethod): JvmMethodInfo? = runReadAction {
            val className = FullyQualifiedClassName.fromJavaClass(method.containingClass ?: return@runReadAction null)
                ?: return@runReadAction null
            val args = method.parameterList.parameters.map {
                it.name to (JvmType.fromJavaType(it.type) ?: return@runReadAction null)
            }
            // Constructors follow the JVM convention of the name "<init>" with a void return, and
            // are never marked static or native.
            if (method.isConstructor) {
                JvmMethodInfo(
                    className = className,
                    methodName = "<init>",
                    args = args,
                    returnType = VOID_TYPE,
                    isStatic = false,
                    isNative = false,
                    isConstructor = true,
                    method
                )
            } else {
                JvmMethodInfo(
                    className = className,
                    methodName = method.name,
                    args = args,
                    returnType = JvmType.fromJavaType(method.returnType ?: return@runReadAction null)
                        ?: return@runReadAction null,
                    isStatic = method.isStatic(),
                    isNative = method.isNative(),
                    isConstructor = false,
                    method
                )
            }
        }

        @JvmStatic
        fun fromKotlinFunction(function: KtFunction): JvmMethodInfo? = runReadAction {
            analyzeOnEdt(function) {
                fromKotlinFunctionByAnalysisApi(this, function)
            }
        }

        private fun fromKotlinFunctionByAnalysisApi(session: KaSession, function: KtFunction): JvmMethodInfo? = session
            .run {
                // Only named functions and constructors are handled; any other KtFunction kind
                // yields null.
                val symbol = when (function) {
                    is KtNamedFunction -> function.symbol
                    is KtConstructor<*> -> function.symbol
                    else -> return null
                }
                // An extension receiver becomes the first argument, named _receiver, matching its
                // JVM position; for example, fun String.f(x: Int) gives args [_receiver: String,
                // x: Int].
                val receiver = symbol.receiverParameter?.returnType?.let {
                    RECEIVER_PARAMETER_NAME to (JvmType.fromKtType(this, it) ?: return null)
                }
                val args = listOfNotNull(receiver) + symbol.valueParameters.map {
                    it.name.asString() to (JvmType.fromKtType(this, it.returnType) ?: return null)
                }
                // Like the Java path, a constructor returns void on the JVM.
                val returnType = if (function is KtConstructor<*>) VOID_TYPE else JvmType.fromKtType(this, symbol.returnType, true) ?: return null

                // Any earlier type that fails to map has already returned null, so this runs only
                // with fully resolved args and return type.
                buildMethodInfo(function, args, returnType)
            }

        private fun buildMethodInfo(
            function: KtFunction,
            args: List<Pair<String, JvmType>>,
            returnType: JvmType
        ): JvmMethodInfo? {
            return JvmMethodInfo(
                className = function.getContainingJvmClass() ?: return null,
                methodName = if (function is KtConstructor<*>) "<init>" else function.getJvmName() ?: return null,
                args = args,
                returnType = returnType,
                isStatic = function.isStatic(),
                isNative = function.isNative(),
                isConstructor = function is KtConstructor<*>,
                psiElement = function
            )
        }

        const val RECEIVER_PARAMETER_NAME = "_receiver"
    }

    /**
     * Captured once at construction; it is the fallback when the element later becomes invalid.
     */
    private val modificationStamp: Long = psiElement.containingFile.modificationStamp

    init {
        // JVM assertions must be enabled for this check to run, and getNameIdentifier depends on
        // these three element kinds.
        assert(psiElement is PsiMethod || psiElement is KtFunction || psiElement is PsiClass) {
            "JvmMethodInfo must be created from a valid PsiMethod, PsiClass, or KtFunction"
        }
    }

    override fun getModificationCount(): Long {
        // An invalid element reports one past the construction stamp, so a consumer that recorded
        // the original count sees a change; created at stamp 7 and later deleted, it reports 8.
        return if (psiElement.isValid) psiElement.containingFile.modificationStamp else modificationStamp + 1
    }

    val isOverloadedNativeMethod: Boolean
        get() {
            // Invalid elements report not overloaded without querying the project resolver.
            if (!psiElement.isValid) {
                return false
            }
            return JniMethodResolver.getInstance(psiElement.project).isOverloaded(className, methodName)
        }

    override fun getNameIdentifier(): PsiElement = when (psiElement) {
        is PsiMethod -> psiElement.nameIdentifier!!
        is KtFunction -> if (psiElement is KtNamedFunction) psiElement.nameIdentifier!! else psiElement
        is PsiClass -> psiElement.nameIdentifier!!
        else -> throw AssertionError("impossible by constructor check")
    }

    fun toJvmMethodId(): JvmMethodId = JvmMethodId(className, methodName, methodType)

    // Presentable names of the receiver type (if any) and the parameter types.
    fun getHumanReadableParameterTypes(): List<String> {
        // An invalid element yields an empty list rather than failing.
        if (!psiElement.isValid) {
            return listOf()
        }

        val params = mutableListOf<String>()
        when (psiElement) {
            is KtFunction -> analyzeOnEdt(psiElement) {
                psiElement.symbol.also {
                    // The receiver is added first, matching the order used in args.
                    it.receiverParameter?.returnType?.let { type ->
                        params.add(type.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT))
                    }
                    it.valueParameters.forEach { parameter ->
                        params.add(parameter.returnType.render(KaTypeRendererForSource.WITH_SHORT_NAMES, Variance.INVARIANT))
                    }
                }
            }

            is PsiMethod -> for (p in psiElement.parameterList.parameters) params.add(p.type.presentableText)
        }

        return params
    }

    // Presentable name of the return type; constructors found through their class return "void".
    fun getHumanReadableReturnType(): String? = when(psiElement) {
        is KtFunction -> analyzeOnEdt(psiElement) {
            psiElement.symbol.returnType.render(KaTypeRendererForSource.WITH_SHORT_NAMES,
                Variance.INVARIANT)
        }
        is PsiMethod -> psiElement.returnType?.presentableText
        is PsiClass -> "void"
        else -> null
    }

    val methodType: String get() = "(${args.joinToString("") { it.second.toJvmType() }})${returnType.toJvmType()}"

    val isKotlin: Boolean get() = psiElement is KtElement

    /**
     * Uses short Java type names joined with ", ", e.g. "foo(int, String)".
     */
    val description: String get() = "$methodName(${args.joinToString { it.second.toShortJavaType() }})"

    @JvmOverloads
    fun toJniNativeMethodId(eraseArgs: Boolean = !isOverloadedNativeMethod): JniNativeMethodId {
        return if (eraseArgs) JniNativeMethodId(className, methodName, null) else JniNativeMethodId(
            className,
            methodName,
            args.map { it.second })
    }

    @JvmOverloads
    fun generateNativeMethod(cpp: Boolean, eraseArgs: Boolean = !isOverloadedNativeMethod): String {
        // In C++ the stub must be extern "C" so its exported symbol keeps the plain JNI name
        // instead of a C++-mangled one.
        val externDecl = if (cpp) "extern \"C\"\n" else ""
        val otherArgs = generateNativeParameterDeclarations()
        // trimIndent strips the shared indentation of the template, and the extern line is
        // prepended after that.
        return externDecl + """
        JNIEXPORT ${returnType.toJniType()} JNICALL
        ${toJniNativeMethodId(eraseArgs).functionName}(${otherArgs.joinToString()}) {
            // TODO: implement $methodName()
        }
      """.trimIndent()
    }

    fun generateNativeParameterDeclarations(): List<SimpleParameterDeclaration> {
        // The generator receives the two fixed parameter names before any argument names are
        // produced.
        val nameGen = NameGenerator("env", if (isStatic) "clazz" else "thiz")
        val fixedParams = listOf(
            "JNIEnv *" to "env",
            if (isStatic) "jclass" to "clazz" else "jobject" to "thiz",
        )
        // Each argument name is converted from camelCase to underscore form before being made
        // unique.
        val argParams = args.map { (name, type) ->
            type.toJniType() to nameGen.generateUniqueName(SdkVersionInfo.camelCaseToUnderlines(name))
        }
        // Order is JNIEnv pointer, then jclass for static or jobject for instance methods, then
        // the arguments in declaration order, as JNI native functions require.
        return (fixedParams + argParams).map { SimpleParameterDeclaration(it) }
    }
}
