// Stand-in for the host IDE's Kotlin parser: package, imports, annotations, classes and objects, functions with modifiers and parameters.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.StandInParser
import com.intellij.psi.impl.StandInPsiElement

object KtStandInParser : StandInParser {
  override val extensions = setOf("kt")

  override fun parse(manager: PsiManager, file: VirtualFile, text: String): PsiFile = KtFile(manager, file, text).also { KtParser(it, text).run() }
}

private class KtTok(val text: String, val start: Int, val end: Int, val newLine: Boolean)

/**
 * Only package and import directives, annotations, classes, objects and named functions with their
 * modifiers, parameters and type references get nodes; properties, expressions and other
 * statements are stepped over as token runs, while the real Kotlin parser builds a node for every
 * construct.
 */
private class KtParser(private val file: KtFile, private val src: String) {
  private val toks = mutableListOf<KtTok>()
  private lateinit var pair: IntArray
  private var p = 0

  fun run() {
    lex()
    while (p < toks.size) { declarations(file); p++ }
  }

  /**
   * Tokens here are words, whole string, char and backtick literals, the pairs -> and ::, and
   * otherwise single characters, so operators such as ?. split into one-character tokens, unlike
   * the real lexer; comments give no token, and pair matches brackets of any kind.
   */
  private fun lex() {
    var i = 0
    var newLine = true
    while (i < src.length) {
      val c = src[i]
      var e = i + 1
      when {
        c == '\n' -> newLine = true
        c.isWhitespace() -> {}
        src.startsWith("//", i) -> e = src.indexOf('\n', i).let { if (it < 0) src.length else it }
        src.startsWith("/*", i) -> { e = skipComment(i); if ('\n' in src.substring(i, e)) newLine = true }
        c == '"' -> e = skipString(i)
        c == '\'' -> { while (e < src.length && src[e] != '\'') e += if (src[e] == '\\') 2 else 1; e = minOf(e + 1, src.length) }
        c == '`' -> e = src.indexOf('`', i + 1).let { if (it < 0) src.length else it + 1 }
        c.isLetterOrDigit() || c == '_' -> while (e < src.length && (src[e].isLetterOrDigit() || src[e] == '_')) e++
        src.startsWith("->", i) || src.startsWith("::", i) -> e = i + 2
      }
      if (!c.isWhitespace() && !src.startsWith("//", i) && !src.startsWith("/*", i)) {
        toks += KtTok(src.substring(i, e), i, e, newLine)
        newLine = false
      }
      i = e
    }
    pair = IntArray(toks.size) { toks.size }
    val open = ArrayDeque<Int>()
    toks.forEachIndexed { k, t ->
      when (t.text) {
        "(", "[", "{" -> open.addLast(k)
        ")", "]", "}" -> open.removeLastOrNull()?.let { pair[it] = k }
      }
    }
  }

  private fun skipComment(from: Int): Int {
    var depth = 0
    var i = from
    while (i < src.length) {
      if (src.startsWith("/*", i)) { depth++; i += 2 } else if (src.startsWith("*/", i)) { i += 2; if (--depth == 0) return i } else i++
    }
    return i
  }

  private fun skipString(from: Int): Int {
    val triple = src.startsWith("\"\"\"", from)
    var i = from + if (triple) 3 else 1
    while (i < src.length) {
      when {
        triple && src.startsWith("\"\"\"", i) -> return i + 3
        !triple && src[i] == '"' -> return i + 1
        !triple && src[i] == '\\' -> i += 2
        src.startsWith("\${", i) -> {
          var depth = 0
          i++
          do {
            if (src[i] == '"') i = skipString(i) - 1
            if (src[i] == '{') depth++ else if (src[i] == '}') depth--
          } while (++i < src.length && depth > 0)
        }
        else -> i++
      }
    }
    return i
  }

  private fun at(text: String, k: Int = p) = toks.getOrNull(k)?.text == text
  private fun isIdentifier(k: Int) = toks.getOrNull(k)?.text?.let { it[0] == '`' || it[0].isLetter() || it[0] == '_' } == true
  private fun skip(k: Int) = if (toks[k].text in OPENING) pair[k] + 1 else k + 1
  private fun isModifier(k: Int) = toks[k].text in MODIFIERS && isIdentifier(k + 1)
  private fun startsDeclaration(k: Int) = toks[k].text in KEYWORDS || toks[k].text == "@" || isModifier(k)

  private fun declarations(parent: PsiElement) {
    while (p < toks.size && !at("}")) {
      if (at("@") && at("file", p + 1) && at(":", p + 2)) { p = annotation(parent, p); continue }
      val start = p
      val modifiers = mutableListOf<Int>()
      while (p < toks.size && (at("@") || isModifier(p))) {
        modifiers += p
        p = if (at("@")) annotationEnd(p) else p + 1
      }
      when (toks.getOrNull(p)?.text) {
        "package", "import" -> {
          val keyword = p++
          while (p < toks.size && !toks[p].newLine && !at(";")) p++
          (if (at("package", keyword)) ::KtPackageDirective else ::KtImportDirective)(parent, toks[keyword].start, toks[p - 1].end)
        }
        "class", "interface", "object" -> classOrObject(parent, start, modifiers)
        "fun" -> if (at("interface", p + 1)) { p++; classOrObject(parent, start, modifiers) } else function(parent, start, modifiers)
        null, "}" -> {}
        else -> skipStatement()
      }
    }
  }

  private fun skipStatement() {
    p = skip(p)
    while (p < toks.size && !at("}") && !(toks[p].newLine && startsDeclaration(p))) {
      if (at(";")) { p++; return }
      p = skip(p)
    }
  }

  private fun annotationEnd(from: Int): Int {
    var k = from + 1
    if (at(":", k + 1)) k += 2
    while (isIdentifier(k) && at(".", k + 1)) k += 2
    k++
    return if (at("(", k) && toks[k].start == toks[k - 1].end) pair[k] + 1 else k
  }

  private fun annotation(parent: PsiElement, from: Int): Int {
    val end = annotationEnd(from)
    val entry = KtAnnotationEntry(parent, toks[from].start, toks[minOf(end, toks.size) - 1].end)
    val nameAt = if (at("(", end - 1) || at(")", end - 1)) (from until end).first { at("(", it) } - 1 else end - 1
    entry.nameElement = StandInPsiElement(entry, toks[nameAt].start, toks[nameAt].end)
    if (at("(", nameAt + 1)) {
      var k = nameAt + 2
      while (k < end - 1) {
        val argStart = k
        while (k < end - 1 && !at(",", k)) k = skip(k)
        if (k > argStart) {
          val argument = KtValueArgument(entry, toks[argStart].start, toks[k - 1].end)
          val expression = if (isIdentifier(argStart) && at("=", argStart + 1)) argStart + 2 else argStart
          if (expression < k) {
            val token = toks[expression]
            // Only an argument made of one string literal gets a template, with a single entry
            // spanning its text between the quotes; any other argument becomes one plain
            // expression, where the real parser splits templates into literal and ${} entries and
            // builds full expressions.
            if (expression == k - 1 && token.text.startsWith("\"")) {
              val quote = if (token.text.startsWith("\"\"\"")) 3 else 1
              val template = KtStringTemplateExpression(argument, token.start, token.end)
              if (token.end - token.start > 2 * quote) KtStringTemplateEntry(template, token.start + quote, token.end - quote)
            } else KtExpression(argument, token.start, toks[k - 1].end)
          }
        }
        k++
      }
    }
    return end
  }

  private fun modifierList(owner: PsiElement, modifiers: List<Int>) {
    if (modifiers.isEmpty()) return
    val last = modifiers.last().let { if (at("@", it)) annotationEnd(it) - 1 else it }
    val list = KtModifierList(owner, toks[modifiers.first()].start, toks[last].end)
    for (k in modifiers) if (at("@", k)) annotation(list, k) else StandInPsiElement(list, toks[k].start, toks[k].end)
  }

  private fun classOrObject(parent: PsiElement, start: Int, modifiers: List<Int>) {
    val isObject = at("object")
    p++
    val declaration = if (isObject) KtObjectDeclaration(parent, toks[start].start, toks[p - 1].end) else KtClass(parent, toks[start].start, toks[p - 1].end)
    modifierList(declaration, modifiers)
    if (isIdentifier(p) && toks[p].text !in MODIFIERS) declaration.nameElement = StandInPsiElement(declaration, toks[p].start, toks[p++].end)
    while (p < toks.size && !at("{") && !at("}") && !at(";") && !(toks[p].newLine && startsDeclaration(p))) p = skip(p)
    if (at("{")) {
      val body = KtClassBody(declaration, toks[p].start, toks[minOf(pair[p], toks.size - 1)].end)
      p++
      declarations(body)
      p++
    }
    declaration.setRange(toks[start].start, toks[minOf(p, toks.size) - 1].end)
  }

  private fun function(parent: PsiElement, start: Int, modifiers: List<Int>) {
    p++
    val function = KtNamedFunction(parent, toks[start].start, toks[p - 1].end)
    modifierList(function, modifiers)
    // Type parameters are stepped over with no nodes built for them, whereas the real parser gives
    // the function a type parameter list.
    if (at("<")) p = angleEnd(p)
    val headStart = p
    while (p < toks.size && !at("(") && !at("{")) p = if (at("<")) angleEnd(p) else p + 1
    if (!at("(")) return
    val nameAt = p - 1
    if (nameAt - 1 > headStart && at(".", nameAt - 1)) KtTypeReference(function, toks[headStart].start, toks[nameAt - 2].end)
    function.nameElement = StandInPsiElement(function, toks[nameAt].start, toks[nameAt].end)
    val close = minOf(pair[p], toks.size - 1)
    var k = p + 1
    while (k < close) {
      val from = k
      while (k < close && !at(",", k)) k = if (at("<", k)) angleEnd(k) else skip(k)
      parameter(function, from, k)
      k++
    }
    p = close + 1
    if (at(":")) {
      val typeStart = ++p
      p = typeEnd(p)
      if (p > typeStart) KtTypeReference(function, toks[typeStart].start, toks[p - 1].end)
    }
    while (p < toks.size && !at("{") && !at("=") && !at("}") && !(toks[p].newLine && !at("where"))) p = skip(p)
    if (at("{")) {
      val body = KtBlockExpression(function, toks[p].start, toks[minOf(pair[p], toks.size - 1)].end)
      p++
      declarations(body)
      p++
    } else if (at("=")) {
      val bodyStart = ++p
      skipStatement()
      if (p > bodyStart) KtExpression(function, toks[bodyStart].start, toks[p - 1].end)
    }
    function.setRange(toks[start].start, toks[minOf(p, toks.size) - 1].end)
  }

  private fun parameter(function: PsiElement, from: Int, until: Int) {
    var k = from
    val modifiers = mutableListOf<Int>()
    while (k < until && (at("@", k) || (isModifier(k) && !at(":", k + 1)) || at("val", k) || at("var", k))) {
      if (!at("val", k) && !at("var", k)) modifiers += k
      k = if (at("@", k)) annotationEnd(k) else k + 1
    }
    if (k >= until || !isIdentifier(k)) return
    val parameter = KtParameter(function, toks[from].start, toks[until - 1].end)
    modifierList(parameter, modifiers)
    parameter.nameElement = StandInPsiElement(parameter, toks[k].start, toks[k].end)
    if (at(":", k + 1)) {
      val end = minOf(typeEnd(k + 2), until)
      if (end > k + 2) KtTypeReference(parameter, toks[k + 2].start, toks[end - 1].end)
    }
  }

  private fun angleEnd(from: Int): Int {
    var depth = 0
    var k = from
    while (k < toks.size) {
      if (at("<", k)) depth++ else if (at(">", k) && --depth == 0) return k + 1
      k = skip(k)
    }
    return k
  }

  private fun typeEnd(from: Int): Int {
    var k = from
    if (at("suspend", k)) k++
    if (at("(", k)) {
      k = pair[k] + 1
      if (at("->", k)) return typeEnd(k + 1)
    } else {
      while (isIdentifier(k)) {
        k++
        if (at("<", k)) k = angleEnd(k)
        if (at(".", k) && isIdentifier(k + 1)) k++ else break
      }
    }
    while (at("?", k)) k++
    return k
  }

  companion object {
    private val OPENING = setOf("(", "[", "{")
    private val KEYWORDS = setOf("fun", "class", "interface", "object", "val", "var", "typealias", "init", "constructor", "package", "import")
    private val MODIFIERS = setOf(
      "public", "private", "protected", "internal", "external", "override", "open", "abstract", "final", "data", "enum", "sealed",
      "inner", "companion", "inline", "suspend", "tailrec", "operator", "infix", "const", "lateinit", "vararg", "noinline",
      "crossinline", "value", "annotation", "expect", "actual",
    )
  }
}
