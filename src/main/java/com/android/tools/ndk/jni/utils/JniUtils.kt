/*
 * Shared helpers for JNI inspections that connect Java/Kotlin PSI with the C/C++ PSI. They find
 * native methods, map Kotlin declarations to JVM class names, describe methods as JvmMethodInfo
 * and map C numeric types to JVM primitives. They also locate calls to jni.h functions inside a
 * scope narrowed to JNI header files, and key and guard cached values. Finally they log usage and
 * sampled timing events. State shared between calls includes a per-project one-second cache of
 * call searches and a per-thread register-native flag. While that flag is set inside
 * handleRegisterNative, asJniFeatureKey hands out separate keys.
 */
package com.android.tools.ndk.jni.utils

import com.android.tools.analytics.UsageTracker
import com.android.tools.analytics.UsageTrackerUtils
import com.android.tools.ndk.jni.model.BOOLEAN_TYPE
import com.android.tools.ndk.jni.model.BYTE_TYPE
import com.android.tools.ndk.jni.model.CHAR_TYPE
import com.android.tools.ndk.jni.model.DOUBLE_TYPE
import com.android.tools.ndk.jni.model.FLOAT_TYPE
import com.android.tools.ndk.jni.model.FullyQualifiedClassName
import com.android.tools.ndk.jni.model.INT_TYPE
import com.android.tools.ndk.jni.model.JvmMethodInfo
import com.android.tools.ndk.jni.model.JvmPrimitiveType
import com.android.tools.ndk.jni.model.LONG_TYPE
import com.android.tools.ndk.jni.model.SHORT_TYPE
import com.android.tools.ndk.jni.model.VOID_TYPE
import com.android.tools.ndk.sync.NativeHeaderDirCache
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import com.google.wireless.android.sdk.stats.AndroidStudioEvent
import com.google.wireless.android.sdk.stats.JniInspectionEvent
import com.intellij.lang.jvm.JvmMethod
import com.intellij.lang.jvm.JvmModifier
import com.intellij.lang.jvm.JvmModifiersOwner
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.RecursionManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiType
import com.intellij.psi.impl.cache.impl.id.IdIndex
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.PsiSearchHelper
import com.intellij.psi.search.SearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.CachedValue
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.InheritanceUtil
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.indexing.FileBasedIndex
import com.jetbrains.cidr.lang.LanguageUtils
import com.jetbrains.cidr.lang.preprocessor.OCImportGraph
import com.jetbrains.cidr.lang.psi.OCCallExpression
import com.jetbrains.cidr.lang.psi.OCCompoundInitializer
import com.jetbrains.cidr.lang.psi.OCDeclarator
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.psi.OCFunctionDeclaration
import com.jetbrains.cidr.lang.psi.OCLiteralExpression
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.symbols.OCSymbolReference
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache
import com.jetbrains.cidr.lang.types.CTypeId
import com.jetbrains.cidr.lang.types.OCIntType
import com.jetbrains.cidr.lang.types.OCNumericType
import com.jetbrains.cidr.lang.types.OCPointerType
import com.jetbrains.cidr.lang.types.OCRealType
import com.jetbrains.cidr.lang.types.OCStructType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.types.OCVoidType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator
import java.time.Duration
import java.time.Instant
import java.util.Random
import org.jetbrains.kotlin.fileClasses.javaFileFacadeFqName
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtObjectDeclaration
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.jetbrains.kotlin.psi.KtValueArgument
import org.jetbrains.kotlin.psi.psiUtil.containingClassOrObject

/**
 * Project user-data key for the Guava cache used by findAllJniCalls. Entries are keyed by function
 * name and scope together, so one name searched in two scopes is cached twice.
 */
val findJniCallCacheKey: Key<Cache<Pair<String, SearchScope>, List<OCCallExpression>>> =
  Key.create("ANDROID_STUDIO_JNI_FIELD_INFO_ANNOTATION")

/**
 * Against the whole string "foo_12", group 1 is "foo" and group 2 is "12". Because the first group
 * is greedy, "a_1_2" gives "a_1" and "2".
 */
@JvmField
internal val END_WITH_NUMBER_PATTERN = Regex("""(.*)_(\d+)""")

@PublishedApi
internal val handlingRegisterNative: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

/**
 * Interns keys by their final name so that repeated asJniFeatureKey calls return the same Key
 * instance. It is guarded by synchronizing on the map itself.
 */
private val JNI_FEATURE_KEY_CACHE = HashMap<String, Key<CachedValue<*>>>()

/**
 * Shared source of randomness that reportJniPerf uses to decide whether a timing event is sampled.
 */
@JvmField
val random = Random()

/**
 * Convenience extension functions.
 */
fun PsiType.isThrowable(): Boolean = InheritanceUtil.isInheritor(this, "java.lang.Throwable")

fun PsiClass.isThrowable(): Boolean = InheritanceUtil.isInheritor(this, "java.lang.Throwable")

fun JvmModifiersOwner.isStatic(): Boolean = hasModifier(JvmModifier.STATIC)

fun JvmMethod.isNative(): Boolean = hasModifier(JvmModifier.NATIVE)

/**
 * Covers every top-level class of the file, plus nested inner classes through the PsiClass
 * overload.
 */
fun PsiJavaFile.findAllNativeMethods(predicate: (PsiMethod) -> Boolean = { true }): List<PsiMethod> =
  classes.flatMap { it.findAllNativeMethods(predicate) }

fun PsiClass.findAllNativeMethods(predicate: (PsiMethod) -> Boolean = { true }): List<PsiMethod> {
  // The class comes first, followed by its inner classes at any depth. generateRecursively visits
  // each inner class only once per subtree.
  val classes = listOf(this) +
                innerClasses.flatMap { it.generateRecursively { c -> c.innerClasses.asIterable() } }
  // Only methods declared directly on each class are checked, not inherited ones. Because of the
  // short-circuit, predicate runs only for native methods.
  return classes.flatMap { clazz -> clazz.methods.filter { it.isNative() && predicate(it) } }
}

/**
 * Find all methods by the given [name], including those inherited from base classes.
 */
fun PsiClass.findAllMethodsByName(name: String) : List<JvmMethodInfo>  {
  // The JVM constructor name is handled separately so that a class without explicit constructors
  // still yields its implicit no-arg one. For other names, results with equal methodType keep only
  // the first, so an override and the method it overrides become one entry.
  return when(name) {
    "<init>" -> getAllConstructorInfos()
    // Matches on the name only; superclasses are searched as well.
    else -> findMethodsByName(name, true)
      .mapNotNull { JvmMethodInfo.fromJavaMethod(it) }
      .distinctBy { it.methodType }
  }
}

/**
 * The list of all methods accessible from a [PsiClass], aggregating the methods declared within the
 * class and those inherited from its supertypes.
 *
 * If no explicit constructor is declared within the class, a JvmMethodInfo representing the default
 * constructor is also included in the list of methods.
 */
fun PsiClass.getAllMethodInfos(): List<JvmMethodInfo> {
  // allMethods also contains inherited methods. Methods that fromJavaMethod cannot describe are
  // dropped, and duplicates by methodType keep the first occurrence.
  val allMethodInfos = allMethods
    .mapNotNull {
      when {
        it.isConstructor && it.containingClass != this -> {
          // Exclude local constructors of parent classes.
          null
        }
        else ->
          JvmMethodInfo.fromJavaMethod(it)
      }
    }
    .distinctBy { it.methodType }
  val defaultConstructorInfo = generateDefaultConstructorInfo()
  return when {
    // The synthesized constructor is added only when no constructor survived the filtering. For
    // example, a class declaring only `void run()` gets an extra no-arg "<init>". If no class name
    // can be built, nothing is added.
    defaultConstructorInfo != null && allMethodInfos.none { it.isConstructor } ->
      allMethodInfos + defaultConstructorInfo
    else ->
      allMethodInfos
  }
}

/**
 * The list of all constructors accessible from a [PsiClass].
 *
 * This provides a default inferred constructor in case no explicit one is defined.
 */
fun PsiClass.getAllConstructorInfos(): List<JvmMethodInfo> {
  val constructorInfos = constructors.mapNotNull { JvmMethodInfo.fromJavaMethod(it) }
  // If every explicit constructor fails conversion, the list is empty as well, and the synthesized
  // default is returned in its place.
  return if (constructorInfos.isEmpty()) listOfNotNull(generateDefaultConstructorInfo()) else constructorInfos
}

/**
 * Builds a no-arg, void-returning, non-static constructor entry that points at the class element
 * itself, since no constructor element exists. It returns null when FullyQualifiedClassName cannot
 * be formed for this class.
 */
fun PsiClass.generateDefaultConstructorInfo(): JvmMethodInfo? {
  val name = FullyQualifiedClassName.fromJavaClass(this) ?: return null
  return JvmMethodInfo(
    className = name,
    methodName = "<init>",
    args = emptyList(),
    returnType = VOID_TYPE,
    isStatic = false,
    isNative = false,
    isConstructor = true,
    psiElement = this)
}

fun KtFunction.getJvmName(): String? {
  // An @JvmName argument takes precedence over the Kotlin name. The result is null only when
  // neither is present.
  return getOverriddenJvmName() ?: name
}

fun KtDeclaration.isStatic(): Boolean {
  // Top-level declarations, whose parent is the file, become static members of the file facade and
  // so count as static. Members count as static only with an annotation whose short name is
  // JvmStatic.
  return if (parent !is KtFile) findAnnotation(annotationEntries, "JvmStatic") != null else true
}

fun KtFunction.isNative(): Boolean {
  // Copying to a local allows the smart cast on the nullable property. For example, `external fun
  // f()` counts as native, but `internal external fun f()` does not.
  val modifierList = modifierList
  return modifierList != null && modifierList.hasModifier(KtTokens.EXTERNAL_KEYWORD) && !modifierList.hasModifier(KtTokens.INTERNAL_KEYWORD)
}

fun KtDeclaration.getContainingJvmClass(): FullyQualifiedClassName? {

  // Top-level declarations map to the file facade class. A static member of a companion maps to
  // the class enclosing the companion, or null if there is none. Everything else maps to its own
  // containing class or object.
  return when (val containingClass = containingClassOrObject) {
    null -> containingKtFile.getJvmClass()
    else -> when {
      containingClass.isCompanion() && isStatic() ->
        containingClass.containingClassOrObject?.getJvmClass()
      else ->
        containingClass.getJvmClass()
    }
  }
}

fun KtFile.getJvmClass(): FullyQualifiedClassName = FullyQualifiedClassName.fromString(javaFileFacadeFqName.asString())

fun PsiFile.isCpp(): Boolean = OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp

/**
 * Inside the smart-cast branch, the call resolves to the member KtObjectDeclaration.isCompanion,
 * so this extension does not recurse. Classes that are not object declarations are never
 * companions.
 */
fun KtClassOrObject.isCompanion() = when (this) {
  is KtObjectDeclaration -> isCompanion()
  else -> false
}


/**
 * Ex: com.package.path.ClassName$InnerClass1$InnerClass2.
 */
fun KtClassOrObject.getJvmClass(): FullyQualifiedClassName? {
  // Anonymous or empty-named classes yield null. Every class nested inside them also yields null,
  // because the recursion passes the null outward.
  val thisClassShortName = name?.takeIf { it.isNotEmpty() } ?: return null
  val outerClassOrObject = containingClassOrObject ?: run {
    // For a top-level class, the package is split on dots, so "com.a" becomes ["com", "a"].
    val packages = containingKtFile.packageFqName.asString().split(".")
    // The default package splits into [""], so a class declared there yields null. Any empty
    // segment has the same effect.
    if (packages.any { it.isEmpty() })
      return null
    else
      return FullyQualifiedClassName(packages, listOf(thisClassShortName))
  }
  // A nested class appends its short name to the outer class's list. For example, Outer in com.a
  // with Inner gives packages [com, a] and classes [Outer, Inner].
  return outerClassOrObject.getJvmClass()?.let { outerJvmClass ->
    outerJvmClass.copy(classes = outerJvmClass.classes + thisClassShortName)
  }
}

/**
 * Recursively search for all the native functions, if any, in this file.
 */
fun KtFile.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> =
  declarations.findAllNativeFunctions(predicate)

/**
 * Recursively search for all the native functions, if any, in this class.
 */
fun KtClassOrObject.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> =
  declarations.findAllNativeFunctions(predicate)

/**
 * Fills a fresh list in declaration order. Native functions of a nested class appear at the
 * position where that class is declared.
 */
private fun List<KtDeclaration>.findAllNativeFunctions(predicate: (KtFunction) -> Boolean = { true }): List<KtFunction> =
  ArrayList<KtFunction>().also { functions -> forEach { decl -> collectNativeFunctions(predicate, functions, decl) } }

/**
 * Compares only the short name text and returns the first match, so the annotation's package is
 * never checked.
 */
private fun findAnnotation(entries: List<KtAnnotationEntry>, shortName: String) =
  entries.firstOrNull { it.shortName?.asString() == shortName }

fun KtAnnotated.getOverriddenJvmName() =
  findAnnotation(annotationEntries, "JvmName")?.extractFirstStringValue()

private fun KtAnnotationEntry.extractFirstStringValue() =
  valueArguments
    .mapNotNull { (it as? KtValueArgument)?.getArgumentExpression() as? KtStringTemplateExpression }
    .map { expression -> expression.entries.joinToString("") { it.text } }
    .firstOrNull()


/**
 * Adds one leading star per pointer level, so JNINativeMethod* gives "*JNINativeMethod". For an
 * unnamed struct, the typedef name is used instead.
 */
fun OCType.resolveRealTypeName(): String? = when (this) {
  is OCStructType -> symbol.name.takeIf { it != "<unnamed>" } ?: typedefName
  is OCVoidType -> "void"
  is OCPointerType -> "*${refType.resolveRealTypeName()}"
  else -> null
}

fun OCNumericType.resolvePrimitiveJniType(containingFile: PsiFile): JvmPrimitiveType? = when {
  // The size is measured in the context of the containing file. A 1-byte unsigned int maps to
  // boolean and a 2-byte unsigned int maps to char. Unsigned 4- and 8-byte ints, and any other
  // size, give null.
  this is OCIntType -> when (getSizeInBytes(containingFile, null, containingFile.project)) {
    1 -> if (isSigned) BYTE_TYPE else BOOLEAN_TYPE
    2 -> if (isSigned) SHORT_TYPE else CHAR_TYPE
    4 -> if (isSigned) INT_TYPE else null
    8 -> if (isSigned) LONG_TYPE else null
    else -> null
  }
  // Only float and double map to JVM types. Every other real type gives null.
  this is OCRealType -> when (cTypeId) {
    CTypeId.FLOAT -> FLOAT_TYPE
    CTypeId.DOUBLE -> DOUBLE_TYPE
    else -> null
  }
  else ->
    null
}

/**
 * True when JNIEnv resolves, from this file, to at least one symbol declared in a file named
 * jni.h. Only the file name is compared, not its path.
 */
fun OCFile.hasJniHeader(): Boolean =
  OCResolveContext.forPsi(this).resolveToSymbols(OCSymbolReference.getLocalReference("JNIEnv", this))
    .any { it.containingFile?.name == "jni.h" }

/**
 * Whether this [OCLiteralExpression] is within a element initializer for the initialization of a list of [JNINativeMethod]-array.
 *
 * The method name AKA first element of the initializer must be a [OCLiteralExpression].
 * The second element may be omitted when [isMethodTypeOptional] is set; at most three elements are allowed.
 */
fun OCLiteralExpression.isMethodNameInJniNativeMethodInitializer(isMethodTypeOptional: Boolean): Boolean =
  (parent as? OCCompoundInitializer)?.let { nativeMethodCompoundInit->
    nativeMethodCompoundInit.initializers.size in (if(isMethodTypeOptional) 1 else 2).. 3 &&  nativeMethodCompoundInit.initializerExpressions[0]  == this &&  when (nativeMethodCompoundInit.parent) {
      is OCCompoundInitializer ->
        (nativeMethodCompoundInit.parent?.parent  as? OCDeclarator)?.resolvedType?.resolveRealTypeName() == "*JNINativeMethod"
      else ->
        (nativeMethodCompoundInit.parent  as? OCDeclarator)?.resolvedType?.resolveRealTypeName() == "JNINativeMethod"
    }
  } ?: false

/**
 * Returns call expressions whose callee is a jni.h declaration named functionName, found within
 * scope. When C++ support is disabled, the result is always empty.
 */
fun Project.findAllJniCalls(
  functionName: String,
  scope: SearchScope = GlobalSearchScope.projectScope(this)
): List<OCCallExpression> {

  if (LanguageUtils.getInstance().isCppSupportDisabled(this)) return emptyList()
  // Results are cached per project for a short time.
  val cache: Cache<Pair<String, SearchScope>, List<OCCallExpression>> =
    synchronized(this) {
      // Synchronizing on the project ensures the cache is created only once, even if first calls
      // arrive concurrently. Entries expire one second after they are written, so repeated lookups
      // of the same name in that window share one search.
      getUserData(findJniCallCacheKey) ?: CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(1))
        .build<Pair<String, SearchScope>, List<OCCallExpression>>().also { putUserData(findJniCallCacheKey, it) }
    }
  val key = functionName to scope
  // An empty result is cached too, so it is also returned here without searching again.
  cache.getIfPresent(key)?.let { return it }
  // The search is wrapped in a lambda so that it can run either under the caller's progress
  // indicator or under a fresh one.
  val task = {
    val allDeclarations = ArrayList<OCFunctionDeclaration>()
    OCGlobalProjectSymbolsCache.processByQualifiedName(this, { symbol ->
      if (symbol.kind in setOf(OCSymbolKind.STRUCT_FIELD, OCSymbolKind.FUNCTION_DECLARATION, OCSymbolKind.FUNCTION_PREDECLARATION)) {
        // Only definitions whose parent element is an OCFunctionDeclaration are kept, whatever the
        // symbol kind.
        val registerNativeDeclaration = symbol.locateDefinition(this)?.parent as? OCFunctionDeclaration
        // Only declarations coming from jni.h are relevant.
        if (registerNativeDeclaration != null && registerNativeDeclaration.containingFile.name == "jni.h") {
          allDeclarations.add(registerNativeDeclaration)
        }
      }
      // Returning true keeps processing the remaining symbols that share this qualified name.
      true
    }, functionName)
    allDeclarations
      .flatMap { ReferencesSearch.search(it, scope.narrowDown(this, functionName)).findAll() }
      .mapNotNull { PsiTreeUtil.getParentOfType(it.element, OCCallExpression::class.java, true) }
      .also { cache.put(key, it) }
  }
  // When the caller already has a progress indicator, the search runs directly under it. Otherwise
  // runProcess supplies an EmptyProgressIndicator for the duration of the search.
  return if (ProgressManager.getInstance().hasProgressIndicator()) task()
  else ProgressManager.getInstance().runProcess(Computable { task() }, EmptyProgressIndicator())
}

/**
 * Narrow down [this] scope to search for definitions that is contained in header files under JNI import graph roots,
 * containing [identifier]
 */
fun SearchScope.narrowDown(project: Project, identifier: String? = null, literals: List<String> = listOf()): SearchScope =
  when (this) {
    is GlobalSearchScope -> {
      // First restricts the search to the files that the import graph reports as header roots of
      // each known JNI header.
      var jniScope = intersectWith(
        OCImportGraph
          .getInstance(project).let { ocImportGraph ->
            NativeHeaderDirCache.getInstance(project).jniHeaders.flatMap { ocImportGraph.getAllHeaderRoots(it) }
          }.let { GlobalSearchScope.filesScope(project, it) }
      )
      identifier?.let {
        // Keeps only files whose id index holds the identifier as a case-sensitive word. The
        // lookup is limited to the already narrowed scope.
        jniScope = jniScope.intersectWith(
          GlobalSearchScope.filesScope(project,
                                       FileBasedIndex.getInstance().getContainingFiles(IdIndex.NAME, IdIndexEntry(it, true),
                                                                                       jniScope))
        )
      }
      // Each literal yields the set of files containing it inside a string literal, and these sets
      // are intersected. For example, ["foo", "()V"] keeps only files containing both. The empty
      // case is handled first, so reduce always has at least one set.
      when (literals.isEmpty()) {
        true -> jniScope
        else -> jniScope.intersectWith(
          GlobalSearchScope.filesScope(project,
                                       literals.map {
                                         PsiSearchHelper.getInstance(project).run {
                                           buildSet {
                                             processAllFilesWithWordInLiterals(it,
                                                                               jniScope
                                             ) { file -> add(file.virtualFile) }
                                           }
                                         }
                                       }.reduce(Set<VirtualFile>::intersect))
        )
      }
    }
    else ->
      // nothing to narrow down
      this
  }

/**
 * Recursively generate a set of objects of the same type [T] starting with [this] root object,
 * using the given [generator] function.
 *
 * The generated set is computed in a deterministic order defined by the [generator] with the first generated item
 * having the highest priority, and the last one the lowest one.
 */
fun <T> T.generateRecursively(generator: (T) -> Iterable<T>): Set<T> {
  // The LinkedHashSet keeps depth-first preorder and also serves as the visited set, so cycles
  // terminate.
  val accumulator = LinkedHashSet<T>()
  generateRecursivelyHelper(this, accumulator, generator)
  return accumulator
}

private fun <T> generateRecursivelyHelper(
  item: T, accumulator: MutableSet<T>, generator: (T) -> Iterable<T>
) {
  // add returns false for an item already seen, which stops descent there. For example, a→[b, c]
  // with b→[a] yields {a, b, c}. Recursion depth grows with the length of the chain.
  if (accumulator.add(item)) {
    generator(item).forEach { generateRecursivelyHelper(it, accumulator, generator) }
  }
}

/**
 * Executes a function that requires an increased scope when handling JNI calls that do not have the usual JNI signature/function
 * name call pattern.
 */
inline fun <T> handleRegisterNative(block: () -> T): T = try {
  // The flag is visible only on the current thread. The finally block resets it to false even when
  // block throws.
  handlingRegisterNative.set(true)
  block()
}
finally {
  handlingRegisterNative.set(false)
}

fun isHandlingRegisterNative(): Boolean = handlingRegisterNative.get()

/**
 * While the flag is set, the key name gets a "-RegisterNative" suffix, so "foo" becomes
 * "foo-RegisterNative". This keeps results computed in the widened mode apart from normal ones.
 * The same name requested with different T returns the same Key.
 */
fun <T> String.asJniFeatureKey(): Key<CachedValue<T>> = synchronized(JNI_FEATURE_KEY_CACHE) {
  @Suppress("UNCHECKED_CAST")
  JNI_FEATURE_KEY_CACHE.computeIfAbsent("$this${if (isHandlingRegisterNative()) "-RegisterNative" else ""}") { Key.create(it) } as Key<CachedValue<T>>
}

/**
 * Returns null for an invalid element. If computation re-enters for the same element and key,
 * doPreventingRecursion yields null instead of recursing. The result always depends on the
 * containing file, and also on the value when that value is a ModificationTracker.
 */
fun <T> PsiElement.createCacheResult(key: Key<CachedValue<T>>, block: () -> T): CachedValueProvider.Result<T>? =
  when {
    !isValid -> null
    else -> RecursionManager.doPreventingRecursion(Pair(this, key), true, Computable { block() }).let { value ->
      if (value is ModificationTracker) CachedValueProvider.Result<T>(value, containingFile, value)
      else CachedValueProvider.Result<T>(value, containingFile)
    }
  }

/**
 * Wraps in double quotes without escaping, so abc becomes "abc".
 */
internal fun String.quoted(): String = "\"$this\""

fun Project.reportJniUsage(inspectionType: JniInspectionEvent.JniInspectionType) {
  // Usage events are logged on every call, without sampling.
  sendJniEvent(JniInspectionEvent.newBuilder()
                 .setType(inspectionType)
                 .setEventCategory(JniInspectionEvent.EventCategory.USAGE_EVENT))

}


/**
 * The block gets a JniUsageEventReporter for this project and type. Wall time is measured around
 * the block, and the event is still sent if the block throws. About one call in inverseSampleRate
 * is reported, so 10 gives roughly 10% and 1 gives every call. A rate of zero or less makes
 * nextInt throw inside finally.
 */
inline fun <T> Project.reportJniPerf(
  inspectionType: JniInspectionEvent.JniInspectionType,
  @Suppress("SameParameterValue") inverseSampleRate: Int = 1,
  block: (JniUsageEventReporter) -> T
): T = JniUsageEventReporter(this, inspectionType).let {

    val now = Instant.now()
    try {
      block(it)
    } finally {
      if (random.nextInt(inverseSampleRate) == 0)
        sendJniEvent(JniInspectionEvent.newBuilder()
                       .setType(inspectionType)
                       .setEventCategory(JniInspectionEvent.EventCategory.PERFORMANCE_EVENT)
                       .setPerformanceEvent(
                         JniInspectionEvent.PerformanceEvent.newBuilder()
                           .setDelayMs(Duration.between(now, Instant.now()).toMillis().toInt())))
    }
  }

@PublishedApi
internal fun Project.sendJniEvent(eventBuilder: JniInspectionEvent.Builder) {
  UsageTracker.log(
    UsageTrackerUtils.withProjectId(
      AndroidStudioEvent.newBuilder().apply {
        kind = AndroidStudioEvent.EventKind.JNI_INSPECTION
        jniInspectionEvent = eventBuilder.build()
      },
      this))
}

private fun collectNativeFunctions(
  predicate: (KtFunction) -> Boolean,
  functions: MutableList<KtFunction>,
  declaration: KtDeclaration
) {
  // Recurses into nested classes and objects, companions included. Function bodies and
  // non-function members such as properties are not searched.
  when {
    declaration is KtFunction -> {
      if (declaration.isNative() && predicate(declaration)) {
        functions.add(declaration)
      }
    }
    declaration is KtClassOrObject -> {
      declaration.declarations.forEach { collectNativeFunctions(predicate, functions, it) }
    }
    else -> {}
  }
}
