// Stand-in for the host IDE's C/C++ PSI: only what this plug-in calls, built by OCStandInParser.
package com.jetbrains.cidr.lang.psi

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.StandInPsiElement
import com.intellij.psi.impl.StandInPsiFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.symbols.OCResolveContext
import com.jetbrains.cidr.lang.symbols.OCSymbol
import com.jetbrains.cidr.lang.symbols.OCSymbolKind
import com.jetbrains.cidr.lang.types.OCFunctionType
import com.jetbrains.cidr.lang.types.OCType
import com.jetbrains.cidr.lang.workspace.OCLanguageKindCalculator

class OCFile(manager: PsiManager, file: VirtualFile, internal val parsedText: String) : StandInPsiFile(manager, file, OCLanguage, parsedText) {
  val isCpp: Boolean get() = OCLanguageKindCalculator.calculateLanguageKindFast(this).isCpp

  internal val edits = mutableListOf<Triple<OCFile?, Int, Int>>()

  internal val currentTree: OCFile? get() = (firstChild as? OCElement)?.tree

  /**
   * Elements keep offsets in the text their tree was parsed from, unlike platform PSI, whose
   * ranges follow the document; this adds each recorded edit's length change, from that tree's
   * first edit on, when the edit ends at or before the offset, e.g. 20 becomes 17 after an edit
   * ending at 10 that removed 3 characters.
   */
  internal fun currentOffset(tree: OCFile?, offset: Int): Int {
    var result = offset
    var since = false
    for ((editTree, end, delta) in edits) {
      since = since || editTree === tree
      if (since && end <= result) result += delta
    }
    return result
  }
}

open class OCElement(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end) {
  internal val tree: OCFile? = generateSequence(parent) { it.parent }.last() as? OCFile
}

class OCIncludeDirective(parent: PsiElement, start: Int, end: Int, val path: String) : OCElement(parent, start, end)

internal class OCComment(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end), PsiComment

class OCBlockStatement(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end)

class OCTypeElement(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end) {
  val type: OCType get() = OCResolveContext.forPsi(this).resolveType(text)
}

open class OCFunctionDeclaration(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end), PsiNameIdentifierOwner {
  internal var nameElement: PsiElement? = null

  override fun getName(): String? = nameElement?.text
  override fun getNameIdentifier(): PsiElement? = nameElement

  val returnTypeElement: OCTypeElement? get() = children.firstNotNullOfOrNull { it as? OCTypeElement }
  val parameterList: OCParameterList? get() = children.firstNotNullOfOrNull { it as? OCParameterList }
  val parameters: List<OCDeclarator>? get() = parameterList?.parameterDeclarations?.mapNotNull { it.declarator }
  val returnType: OCType get() = returnTypeElement?.type ?: OCResolveContext.forPsi(this).resolveType("int")
  val resolvedType: OCType
    get() = parameters.orEmpty().map { it.type }.let { OCFunctionType("${returnType.name}(${it.joinToString()})", returnType, it) }
}

class OCFunctionDefinition(parent: PsiElement, start: Int, end: Int) : OCFunctionDeclaration(parent, start, end)

class OCParameterList(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end) {
  val parameterDeclarations: List<OCParameterDeclaration> get() = children.filterIsInstance<OCParameterDeclaration>()
}

class OCParameterDeclaration(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end) {
  val declarator: OCDeclarator? get() = children.firstNotNullOfOrNull { it as? OCDeclarator }
}

class OCDeclarator(parent: PsiElement, start: Int, end: Int, private val typeText: String) : OCElement(parent, start, end), PsiNamedElement {
  internal var nameElement: PsiElement? = null

  override fun getName(): String = nameElement?.text ?: "<unnamed>"

  val type: OCType get() = OCResolveContext.forPsi(this).resolveType(typeText)
  val resolvedType: OCType get() = type
}

open class OCExpression(parent: PsiElement, start: Int, end: Int) : OCElement(parent, start, end)

class OCLiteralExpression(parent: PsiElement, start: Int, end: Int) : OCExpression(parent, start, end)

class OCCallExpression(parent: PsiElement, start: Int, end: Int) : OCExpression(parent, start, end)

class OCCompoundInitializer(parent: PsiElement, start: Int, end: Int) : OCExpression(parent, start, end) {
  val initializers: List<PsiElement> get() = children.filter { it !is PsiComment }
  val initializerExpressions: List<OCExpression> get() = children.filterIsInstance<OCExpression>()
}

internal fun PsiElement.functionDeclarations(): List<OCFunctionDeclaration> =
  children.flatMap { if (it is OCFunctionDeclaration) listOf(it) else it.functionDeclarations() }

internal fun OCFile.functionSymbols(): List<OCSymbol> = functionDeclarations().mapNotNull { function ->
  val kind = if (function is OCFunctionDefinition) OCSymbolKind.FUNCTION_DECLARATION else OCSymbolKind.FUNCTION_PREDECLARATION
  function.name?.let { OCSymbol(it, kind, virtualFile, function.nameIdentifier) }
}

/**
 * A directive matches on its last path segment alone, and only paths relative to the including
 * file are followed, whereas the host IDE resolves includes through search paths.
 */
internal fun OCFile.includes(headerName: String, seen: MutableSet<OCFile> = mutableSetOf()): Boolean = seen.add(this) &&
  children.filterIsInstance<OCIncludeDirective>().any { directive ->
    directive.path.substringAfterLast('/') == headerName ||
    (virtualFile?.parent?.findFileByRelativePath(directive.path)?.let { PsiManager.getInstance(project).findFile(it) } as? OCFile)?.includes(headerName, seen) == true
  }
