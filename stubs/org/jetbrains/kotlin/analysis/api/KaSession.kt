// Stand-in for the host IDE's Kotlin analysis session: function symbols whose types are resolved from the source as written.
package org.jetbrains.kotlin.analysis.api

import org.jetbrains.kotlin.analysis.api.renderer.types.KaTypeRenderer
import org.jetbrains.kotlin.analysis.api.symbols.KaFunctionSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaReceiverParameterSymbol
import org.jetbrains.kotlin.analysis.api.symbols.KaValueParameterSymbol
import org.jetbrains.kotlin.analysis.api.types.KaClassType
import org.jetbrains.kotlin.analysis.api.types.KaType
import org.jetbrains.kotlin.analysis.api.types.KaTypeProjection
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.psi.KtBlockExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtFunction
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.types.Variance

fun <R> analyzeOnEdt(element: KtElement, action: KaSession.() -> R): R = KaSession(element).action()

class KaSession(private val useSite: KtElement) {
  // Types here are parsed from the written type text, not resolved, so a missing parameter type
  // gives Any and a missing return type gives Unit or Any, where the real API infers them.
  val KtFunction.symbol: KaFunctionSymbol
    get() = KaFunctionSymbol(
      receiverTypeReference?.let { KaReceiverParameterSymbol(typeOf(it.text)) },
      valueParameters.map { KaValueParameterSymbol(Name.identifier(it.name ?: "_"), parameterType(it)) },
      typeReference?.let { typeOf(it.text) }
        ?: classType(if (bodyExpression == null || bodyExpression is KtBlockExpression) "kotlin.Unit" else "kotlin.Any"),
    )

  // The position argument is ignored here, while the real renderer takes the variance into
  // account.
  fun KaType.render(renderer: KaTypeRenderer, position: Variance): String = renderer.render(this)

  private fun parameterType(parameter: KtParameter): KaType {
    val type = parameter.typeReference?.let { typeOf(it.text) } ?: classType("kotlin.Any")
    if (parameter.modifierList?.hasModifier(KtModifierKeywordToken("vararg")) != true) return type
    val name = (type as KaClassType).classId.asFqNameString()
    return if (name.removePrefix("kotlin.") in PRIMITIVES && !type.isMarkedNullable) classType(name + "Array")
    else KaClassType(ClassId(FqName("kotlin"), FqName("Array")), listOf(KaTypeProjection(type)), false)
  }

  private fun classType(name: String, nullable: Boolean = false) =
    KaClassType(ClassId(FqName(name.substringBeforeLast('.')), FqName(name.substringAfterLast('.'))), emptyList(), nullable)

  private fun typeOf(text: String): KaType = parse(text.replace(Regex("@\\w+|\\b(out|in|suspend)\\s"), "").filterNot(Char::isWhitespace), 0).first

  private fun parse(s: String, start: Int): Pair<KaType, Int> {
    var i = start
    var type: KaClassType
    if (s.startsWith("(", i)) {
      var depth = 0
      var arity = 0
      do {
        when (s[i]) {
          '(', '<' -> depth++
          ')', '>' -> depth--
          ',' -> if (depth == 1) arity++
        }
        i++
      } while (i < s.length && depth > 0)
      if (i > start + 2) arity++
      if (s.startsWith("->", i)) {
        i = parse(s, i + 2).second
        // A function type keeps only its arity here, losing its parameter and return types, unlike
        // the real API.
        type = classType("kotlin.jvm.functions.Function$arity")
      } else type = parse(s, start + 1).first as KaClassType
    } else {
      val name = Regex("[\\w.`]+").matchAt(s, i)?.value.orEmpty()
      i += name.length
      val arguments = mutableListOf<KaTypeProjection>()
      if (s.startsWith("<", i)) {
        while (i < s.length && s[i] != '>') {
          i++
          if (s.startsWith("*", i)) { arguments += KaTypeProjection(null); i++ }
          else parse(s, i).let { arguments += KaTypeProjection(it.first); i = it.second }
        }
        i++
      }
      type = KaClassType(classId(name.replace("`", "")), arguments, false)
    }
    var nullable = false
    while (s.startsWith("?", i)) { nullable = true; i++ }
    return KaClassType(type.classId, type.typeArguments, nullable || type.isMarkedNullable) to i
  }

  // Names resolve only by explicit imports, fixed name sets, classes declared in this file, and
  // otherwise the file's package; star imports are not consulted, unlike real resolution.
  private fun classId(name: String): ClassId {
    val parts = name.split('.')
    val first = parts[0]
    if (parts.size > 1 && first.firstOrNull()?.isLowerCase() == true) {
      val packages = parts.takeWhile { it.firstOrNull()?.isLowerCase() == true }
      return ClassId(FqName(packages.joinToString(".")), FqName(parts.drop(packages.size).joinToString(".")))
    }
    val file = useSite.containingKtFile
    file.importDirectives.firstOrNull { (it.aliasName ?: it.importedFqName?.asString()?.substringAfterLast('.')) == first }
      ?.importedFqName?.asString()?.takeIf { '.' in it }?.let { return classId(it + name.removePrefix(first)) }
    if (first in PRIMITIVES || first in KOTLIN || first.removeSuffix("Array") in PRIMITIVES) return ClassId(FqName("kotlin"), FqName(name))
    if (first in COLLECTIONS) return ClassId(FqName("kotlin.collections"), FqName(name))
    if (first in JAVA_LANG) return ClassId(FqName("java.lang"), FqName(name))
    val declared = generateSequence(file.declarations) { level -> level.filterIsInstance<KtClassOrObject>().flatMap { it.declarations }.ifEmpty { null } }
      .flatten().filterIsInstance<KtClassOrObject>().firstOrNull { it.name == first }?.fqName?.asString()
    val packageName = file.packageFqName.asString()
    val relative = declared?.removePrefix(packageName)?.removePrefix(".")?.plus(name.removePrefix(first)) ?: name
    return ClassId(file.packageFqName, FqName(relative))
  }

  private companion object {
    val PRIMITIVES = setOf("Boolean", "Byte", "Char", "Short", "Int", "Long", "Float", "Double")
    val KOTLIN = setOf("Any", "Unit", "Nothing", "String", "CharSequence", "Number", "Throwable", "Exception", "Error", "Array", "Comparable",
      "Enum", "RuntimeException", "IllegalArgumentException", "IllegalStateException")
    val JAVA_LANG = setOf("Class", "Object", "Thread", "Runnable", "Void")
    val COLLECTIONS = setOf("List", "Set", "Map", "Collection", "Iterable", "MutableList", "MutableSet", "MutableMap", "MutableCollection")
  }
}
