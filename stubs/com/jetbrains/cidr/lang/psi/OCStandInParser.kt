// Stand-in for the host IDE's C/C++ parser: includes, comments, function declarations and definitions, initialized declarators.
package com.jetbrains.cidr.lang.psi

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.StandInParser
import com.intellij.psi.impl.StandInPsiElement

object OCStandInParser : StandInParser {
  override val extensions = setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx")

  override fun parse(manager: PsiManager, file: VirtualFile, text: String): PsiFile = OCFile(manager, file, text).also { OCParser(it, text).run() }
}

private class Tok(val text: String, val start: Int, val end: Int)

private class OCParser(private val file: OCFile, private val src: String) {
  private val toks = mutableListOf<Tok>()
  private val comments = mutableListOf<IntRange>()
  private val blocks = mutableListOf<PsiElement>()
  private lateinit var pair: IntArray
  private var p = 0

  fun run() {
    lex()
    while (p < toks.size) { scope(file, false); p++ }
    // Each comment is attached to the innermost function body that holds it, or else to the file,
    // rather than placed at its own position among the elements as in the host IDE's parser.
    for (c in comments) OCComment(blocks.lastOrNull { it.textRange.startOffset <= c.first && c.last < it.textRange.endOffset } ?: file, c.first, c.last + 1)
  }

  private fun lex() {
    var i = 0
    var lineStart = true
    while (i < src.length) {
      val c = src[i]
      var e = i + 1
      when {
        c == '\n' -> lineStart = true
        c.isWhitespace() -> {}
        // Only #include lines yield an element; other directives leave nothing and macros are
        // never expanded, unlike the host IDE's parser, which keeps each directive and expands
        // macros.
        c == '#' && lineStart -> {
          while (e < src.length && src[e] != '\n') e += if (src[e] == '\\') 2 else 1
          e = minOf(e, src.length)
          INCLUDE.find(src.substring(i, e))?.let { OCIncludeDirective(file, i, e, it.groupValues[1]) }
        }
        src.startsWith("//", i) -> e = src.indexOf('\n', i).let { if (it < 0) src.length else it }.also { comments += i until it }
        src.startsWith("/*", i) -> e = src.indexOf("*/", i + 2).let { if (it < 0) src.length else it + 2 }.also { comments += i until it }
        c == '"' || c == '\'' -> {
          while (e < src.length && src[e] != c && src[e] != '\n') e += if (src[e] == '\\') 2 else 1
          e = minOf(e + 1, src.length)
          toks += Tok(src.substring(i, e), i, e)
        }
        c.isLetterOrDigit() || c == '_' -> {
          while (e < src.length && (src[e].isLetterOrDigit() || src[e] == '_' || (c.isDigit() && src[e] == '.'))) e++
          toks += Tok(src.substring(i, e), i, e)
        }
        else -> {
          e = i + (listOf("::", "->", "...").firstOrNull { src.startsWith(it, i) }?.length ?: 1)
          toks += Tok(src.substring(i, e), i, e)
        }
      }
      if (!c.isWhitespace()) lineStart = false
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

  private fun at(text: String, k: Int = 0) = toks.getOrNull(p + k)?.text == text
  private fun end(k: Int) = toks[minOf(k, toks.size - 1)].end

  private fun scope(parent: PsiElement, inBody: Boolean) {
    while (p < toks.size && !at("}")) {
      when {
        at("extern") && at("\"C\"", 1) && at("{", 2) -> { p += 3; scope(parent, inBody); p++ }
        at("namespace") && (at("{", 1) || at("{", 2)) -> { p += if (at("{", 1)) 2 else 3; scope(parent, inBody); p++ }
        at("{") -> { p++; scope(parent, inBody); p++ }
        else -> declaration(parent, inBody)
      }
    }
  }

  private fun declaration(parent: PsiElement, inBody: Boolean) {
    val start = p
    val top = mutableListOf<Int>()
    while (p < toks.size && !at(";") && !at("{") && !at("}")) p = (if (at("(") || at("[")) pair[p] + 1 else p + 1).also { top += p }
    val name = top.firstOrNull { toks[it].text == "(" && it > start && toks[it - 1].text !in ATTRIBUTES }?.minus(1)
    val isFunction = name != null && !inBody && IDENTIFIER.matches(toks[name].text) && toks[name].text !in KEYWORDS &&
                     (start until name).any { toks[it].text !in SPECIFIERS } && top.none { toks[it].text == "=" }
    when {
      // Apart from function declarations, only declarators initialized with a brace list become
      // elements; other declarations, statements and expressions leave no PSI, unlike in the host
      // IDE's parser.
      at("{") && top.lastOrNull()?.let { toks[it].text } == "=" -> initializedDeclarator(parent, start, top.last())
      at("{") && isFunction -> function(parent, start, name!!, OCFunctionDefinition(parent, toks[start].start, end(pair[p])))
      at("{") && inBody -> { p++; scope(parent, true); p++ }
      // Braces outside function bodies that do not open a function definition, such as struct or
      // class bodies, are skipped whole, so their members get no PSI, unlike in the host IDE's
      // parser.
      at("{") -> p = pair[p] + 1
      at(";") -> { if (isFunction) function(parent, start, name!!, OCFunctionDeclaration(parent, toks[start].start, toks[p].end)); p++ }
    }
  }

  private fun typeRange(from: Int, until: Int): IntRange? {
    var first = -1
    var last = -1
    var k = from
    while (k < until) {
      val t = toks[k].text
      if (t in ATTRIBUTES) { k = pair.getOrElse(k + 1) { k } + 1; continue }
      if (t == "::" || toks.getOrNull(k + 1)?.text == "::" && k + 2 >= until) { k++; continue }
      if (t !in SPECIFIERS) { if (first < 0) first = k; last = k }
      k++
    }
    return if (first < 0) null else first..last
  }

  private fun text(range: IntRange) = src.substring(toks[range.first].start, toks[range.last].end)

  private fun function(parent: PsiElement, start: Int, name: Int, function: OCFunctionDeclaration) {
    typeRange(start, name)?.let { OCTypeElement(function, toks[it.first].start, toks[it.last].end) }
    function.nameElement = StandInPsiElement(function, toks[name].start, toks[name].end)
    val open = name + 1
    val close = minOf(pair[open], toks.size - 1)
    val list = OCParameterList(function, toks[open].start, toks[close].end)
    StandInPsiElement(list, toks[open].start, toks[open].end)
    StandInPsiElement(list, toks[close].start, toks[close].end)
    var k = open + 1
    while (k < close) {
      val from = k
      while (k < close && toks[k].text != ",") k = if (toks[k].text in OPENING) minOf(pair[k], close) + 1 else k + 1
      parameter(list, from, (from until k).firstOrNull { toks[it].text == "=" } ?: k, close - open == 2)
      k++
    }
    if (function is OCFunctionDefinition) {
      val body = OCBlockStatement(function, toks[p].start, end(pair[p])).also { blocks += it }
      p++
      scope(body, true)
      p++
    }
  }

  private fun parameter(list: PsiElement, from: Int, until: Int, only: Boolean) {
    if (from >= until || toks[from].text == "..." || (only && until - from == 1 && toks[from].text == "void")) return
    var nameAt = until - 1
    var arrays = 0
    while (toks[nameAt].text == "]" && nameAt > from) { nameAt = ((from until nameAt).lastOrNull { pair[it] == nameAt } ?: return) - 1; arrays++ }
    val named = nameAt > from && IDENTIFIER.matches(toks[nameAt].text) && toks[nameAt].text !in TYPE_WORDS
    val type = typeRange(from, if (named) nameAt else nameAt + 1) ?: return
    val declaration = OCParameterDeclaration(list, toks[from].start, toks[until - 1].end)
    OCTypeElement(declaration, toks[type.first].start, toks[type.last].end)
    val typeText = text(type) + "*".repeat(arrays)
    if (named) {
      val declarator = OCDeclarator(declaration, toks[nameAt].start, toks[until - 1].end, typeText)
      declarator.nameElement = StandInPsiElement(declarator, toks[nameAt].start, toks[nameAt].end)
    } else OCDeclarator(declaration, toks[type.last].end, toks[type.last].end, typeText)
  }

  private fun initializedDeclarator(parent: PsiElement, start: Int, equals: Int) {
    var nameAt = equals - 1
    var arrays = 0
    while (nameAt > start && toks[nameAt].text == "]") { nameAt = ((start until nameAt).lastOrNull { pair[it] == nameAt } ?: start) - 1; arrays++ }
    val type = if (nameAt > start) typeRange(start, nameAt) else null
    if (type == null || !IDENTIFIER.matches(toks[nameAt].text)) { p = pair[p] + 1; return }
    // An array declarator gets a pointer type here, one star per bracket pair, whereas in C the
    // variable has an array type.
    val declarator = OCDeclarator(parent, toks[nameAt].start, end(pair[p]), text(type) + "*".repeat(arrays))
    declarator.nameElement = StandInPsiElement(declarator, toks[nameAt].start, toks[nameAt].end)
    initializer(declarator, p)
    p = pair[p] + 1
  }

  private fun initializer(parent: PsiElement, open: Int) {
    val close = minOf(pair[open], toks.size)
    val init = OCCompoundInitializer(parent, toks[open].start, end(close))
    var k = open + 1
    while (k < close) {
      if (toks[k].text == "{") { initializer(init, k); k = pair[k] + 1 }
      else {
        val from = k
        while (k < close && toks[k].text != ",") k = if (toks[k].text in OPENING) pair[k] + 1 else k + 1
        val literal = (from until k).all { toks[it].text[0] == '"' } || (k - from == 1 && toks[from].text[0].let { it.isDigit() || it == '\'' })
        if (k > from) (if (literal) ::OCLiteralExpression else ::OCExpression)(init, toks[from].start, toks[k - 1].end)
      }
      if (k < close && toks[k].text == ",") k++
    }
  }

  companion object {
    private val INCLUDE = Regex("^#\\s*include\\s*[<\"]([^>\"]+)[>\"]")
    private val IDENTIFIER = Regex("[A-Za-z_]\\w*")
    private val OPENING = setOf("(", "[", "{")
    private val ATTRIBUTES = setOf("__attribute__", "__declspec", "alignas", "decltype")
    private val SPECIFIERS = setOf("JNIEXPORT", "JNICALL", "static", "inline", "extern", "\"C\"", "virtual", "explicit", "constexpr", "typedef")
    private val TYPE_WORDS = setOf("void", "char", "short", "int", "long", "float", "double", "signed", "unsigned", "bool", "const", "volatile", "struct")
    private val KEYWORDS = TYPE_WORDS + setOf("if", "while", "for", "switch", "return", "sizeof", "do", "else", "case") + ATTRIBUTES
  }
}
