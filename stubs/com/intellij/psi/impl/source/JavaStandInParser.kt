// Stand-in host's Java parser and PSI: package, imports, classes (nested), methods and constructors with modifiers and parameters.
package com.intellij.psi.impl.source

import com.intellij.lang.java.JavaLanguage
import com.intellij.lang.jvm.JvmModifier
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.*
import com.intellij.psi.impl.StandInParser
import com.intellij.psi.impl.StandInPsiElement
import com.intellij.psi.impl.StandInPsiFile
import com.intellij.psi.search.GlobalSearchScope

object JavaStandInParser : StandInParser {
  override val extensions = setOf("java")

  override fun parse(manager: PsiManager, file: VirtualFile, text: String): PsiFile =
    PsiJavaFileImpl(manager, file, text).also { JavaParser(text, it).run() }
}

private val JAVA_LANG = setOf("String", "Object", "Class", "Throwable", "Exception", "RuntimeException", "Error", "CharSequence",
  "Integer", "Long", "Short", "Byte", "Character", "Boolean", "Float", "Double", "Void", "Number")

class PsiJavaFileImpl(manager: PsiManager, file: VirtualFile, text: String) : StandInPsiFile(manager, file, JavaLanguage.INSTANCE, text), PsiJavaFile {
  private var pkg = ""
  internal val imports = HashMap<String, String>()
  override fun getPackageName() = pkg
  override fun getClasses(): Array<PsiClass> = children.filterIsInstance<PsiClass>().toTypedArray()

  internal fun setPackage(name: String) { pkg = name }

  override fun adopt(fresh: StandInPsiFile) {
    super.adopt(fresh)
    pkg = (fresh as PsiJavaFileImpl).pkg
    imports.clear()
    imports.putAll(fresh.imports)
  }

  // Only single-type imports, the classes declared in this file and a fixed list of java.lang
  // names resolve here; any other written name stays as written. IntelliJ also resolves on-demand
  // imports, other classes of the same package and every java.lang class.
  internal fun canonical(written: String): String {
    val base = written.takeWhile { it != '<' && it != '[' }
    val head = base.substringBefore('.')
    val rest = written.substring(head.length)
    fun find(cs: Array<PsiClass>): PsiClass? = cs.firstOrNull { it.name == head } ?: cs.firstNotNullOfOrNull { find(it.innerClasses) }
    return when {
      imports[head] != null -> imports[head] + rest
      else -> find(classes)?.qualifiedName?.let { it + rest } ?: if (head in JAVA_LANG) "java.lang.$written" else written
    }
  }
}

class PsiClassImpl(parent: PsiElement, start: Int, end: Int, private val mods: Set<String>, private val name: String) :
  StandInPsiElement(parent, start, end), PsiClass {
  internal var superWritten: String? = null
  override fun getName() = name
  override fun getNameIdentifier(): PsiElement? = firstChild
  override fun getContainingClass() = parent as? PsiClass
  override fun getQualifiedName(): String? = (parent as? PsiClass)?.qualifiedName?.let { "$it.$name" }
    ?: (parent as? PsiJavaFile)?.packageName?.let { if (it.isEmpty()) name else "$it.$name" }
  override fun getInnerClasses(): Array<PsiClass> = children.filterIsInstance<PsiClass>().toTypedArray()
  override fun getMethods(): Array<PsiMethod> = children.filterIsInstance<PsiMethod>().toTypedArray()
  override fun getConstructors(): Array<PsiMethod> = methods.filter { it.isConstructor }.toTypedArray()
  /**
   * Only the chain of extends clauses is followed here, so methods of implemented interfaces and
   * of java.lang.Object are never included, unlike IntelliJ's getAllMethods.
   */
  override fun getAllMethods(): Array<PsiMethod> {
    val seen = LinkedHashSet<PsiClassImpl>()
    var c: PsiClassImpl? = this
    while (c != null && seen.add(c)) c = c.superClass()
    return seen.flatMap { it.methods.asList() }.toTypedArray()
  }
  override fun findMethodsByName(name: String, checkBases: Boolean): Array<PsiMethod> =
    (if (checkBases) allMethods else methods).filter { it.name == name }.toTypedArray()
  /**
   * Only modifiers written in the source count here; IntelliJ also reports implicit ones, such as
   * public and abstract on interface methods.
   */
  override fun hasModifier(modifier: JvmModifier) = modifier.name.lowercase() in mods

  internal fun superCanonical(): String? = superWritten?.let { (containingFile as PsiJavaFileImpl).canonical(it).substringBefore('<') }

  internal fun superClass(): PsiClassImpl? {
    val s = superCanonical() ?: return null
    val facade = JavaPsiFacade.getInstance(project)
    val scope = GlobalSearchScope.projectScope(project)
    val pkg = (containingFile as PsiJavaFile).packageName
    return (facade.findClass(s, scope) ?: if ('.' !in s && pkg.isNotEmpty()) facade.findClass("$pkg.$s", scope) else null) as? PsiClassImpl
  }
}

class PsiMethodImpl(parent: PsiElement, start: Int, end: Int, private val mods: Set<String>, private val name: String,
                    private val returnWritten: String?) : StandInPsiElement(parent, start, end), PsiMethod {
  override fun getName() = name
  override fun getNameIdentifier(): PsiElement? = children.firstOrNull { it !is PsiParameterList }
  override fun getContainingClass() = parent as? PsiClass
  override fun getParameterList() = children.firstNotNullOf { it as? PsiParameterList }
  override fun isConstructor() = returnWritten == null
  override fun getReturnType() = returnWritten?.let { StandInPsiType((containingFile as PsiJavaFileImpl).canonical(it), this) }
  override fun hasModifier(modifier: JvmModifier) = modifier.name.lowercase() in mods
}

class PsiParameterListImpl(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end), PsiParameterList {
  override fun getParameters(): Array<PsiParameter> = children.filterIsInstance<PsiParameter>().toTypedArray()
}

class PsiParameterImpl(parent: PsiElement, start: Int, end: Int, private val name: String, private val typeWritten: String) :
  StandInPsiElement(parent, start, end), PsiParameter {
  override fun getName() = name
  override fun getNameIdentifier(): PsiElement? = firstChild
  override fun getType() = StandInPsiType((containingFile as PsiJavaFileImpl).canonical(typeWritten), this)
}

class StandInPsiType(canonicalText: String, val context: PsiElement) : PsiType(canonicalText)

private class Tok(val s: Int, val e: Int, val text: String)

private val MODIFIERS = setOf("public", "protected", "private", "static", "abstract", "final", "native", "synchronized",
  "transient", "volatile", "strictfp", "default", "sealed")

private class JavaParser(val t: String, val file: PsiJavaFileImpl) {
  val toks = ArrayList<Tok>()
  var p = 0

  init {
    var i = 0
    while (i < t.length) {
      val c = t[i]
      val s = i
      when {
        c.isWhitespace() -> { i++; continue }
        t.startsWith("//", i) -> { i = t.indexOf('\n', i).let { if (it < 0) t.length else it }; continue }
        t.startsWith("/*", i) -> { i = t.indexOf("*/", i + 2).let { if (it < 0) t.length else it + 2 }; continue }
        t.startsWith("\"\"\"", i) -> i = t.indexOf("\"\"\"", i + 3).let { if (it < 0) t.length else it + 3 }
        c == '"' || c == '\'' -> { i++; while (i < t.length && t[i] != c && t[i] != '\n') i += if (t[i] == '\\') 2 else 1; i++ }
        c.isJavaIdentifierStart() || c.isDigit() -> while (i < t.length && (t[i].isJavaIdentifierPart())) i++
        else -> i++
      }
      i = minOf(i, t.length)
      toks.add(Tok(s, i, t.substring(s, i)))
    }
  }

  fun peek(k: Int = 0) = toks.getOrNull(p + k)?.text
  fun ident(x: String?) = x != null && x[0].isJavaIdentifierStart()

  fun run() {
    while (p < toks.size) {
      when (peek()) {
        "package" -> { p++; file.setPackage(qualified()); skipStatement() }
        "import" -> {
          p++
          val static = peek() == "static"
          if (static) p++
          val q = qualified()
          // On-demand imports ending in a star and static imports are skipped, so they never help
          // resolve a name here, unlike IntelliJ.
          if (!static && peek() != ".") file.imports[q.substringAfterLast('.')] = q
          skipStatement()
        }
        else -> member(file, null)
      }
    }
  }

  fun qualified(): String {
    val sb = StringBuilder()
    while (ident(peek())) {
      sb.append(toks[p++].text)
      if (peek() == "." && ident(peek(1))) { sb.append('.'); p++ } else break
    }
    return sb.toString()
  }

  fun skipBalanced() {
    val open = peek()
    val close = when (open) { "(" -> ")"; "{" -> "}"; "[" -> "]"; else -> ">" }
    var depth = 0
    do {
      when (peek()) { open -> depth++; close -> depth-- }
      p++
    } while (depth > 0 && p < toks.size)
  }

  fun skipStatement() {
    while (p < toks.size && peek() != ";" && peek() != "}") if (peek() == "{" || peek() == "(") skipBalanced() else p++
    if (peek() == ";") p++
  }

  fun annotation() { p++; qualified(); if (peek() == "(") skipBalanced() }

  fun member(parent: PsiElement, owner: PsiClassImpl?) {
    val before = p
    val start = toks[p].s
    val mods = HashSet<String>()
    while (true) {
      when {
        peek() == "@" && peek(1) != "interface" -> annotation()
        peek() in MODIFIERS -> mods += toks[p++].text
        else -> break
      }
    }
    when {
      peek() == "@" || peek() in setOf("class", "interface", "enum", "record") -> classDecl(parent, start, mods)
      peek() == "{" -> skipBalanced()
      owner != null && peek() != "}" -> methodOrField(owner, start, mods)
    }
    if (p == before) p++
  }

  fun classDecl(parent: PsiElement, start: Int, mods: Set<String>) {
    if (peek() == "@") p++
    val kind = toks[p++].text
    val nameTok = toks.getOrNull(p++) ?: return
    val c = PsiClassImpl(parent, start, nameTok.e, mods, nameTok.text)
    StandInPsiElement(c, nameTok.s, nameTok.e)
    while (p < toks.size && peek() != "{") {
      if (peek() == "extends" && kind == "class") { p++; c.superWritten = type() }
      else if (peek() == "<" || peek() == "(") skipBalanced() else p++
    }
    p++
    if (kind == "enum") {
      // Enum constants, with their arguments and bodies, are skipped and leave no elements here,
      // while in IntelliJ's PSI each one is a field of the enum.
      while (p < toks.size && peek() != ";" && peek() != "}") if (peek() == "(" || peek() == "{") skipBalanced() else p++
      if (peek() == ";") p++
    }
    while (p < toks.size && peek() != "}") member(c, c)
    c.setRange(start, toks.getOrNull(p)?.e ?: t.length)
    p++
  }

  fun type(): String {
    val sb = StringBuilder()
    while (true) {
      if (peek() == "@") { annotation(); continue }
      if (!ident(peek())) break
      sb.append(toks[p++].text)
      if (peek() == "<") { val a = p; skipBalanced(); sb.append(toks.subList(a, p).joinToString("") { if (it.text == ",") ", " else it.text }) }
      if (peek() == "." && ident(peek(1))) { sb.append('.'); p++ } else break
    }
    while (peek() == "[" && peek(1) == "]") { sb.append("[]"); p += 2 }
    if (peek() == "." && peek(1) == "." && peek(2) == ".") { sb.append("[]"); p += 3 }
    return sb.toString()
  }

  fun methodOrField(owner: PsiClassImpl, start: Int, mods: Set<String>) {
    if (peek() == "<") skipBalanced()
    val ctor = peek() == owner.getName() && peek(1) == "("
    val ret = if (ctor) null else type()
    val nameTok = toks.getOrNull(p)
    if (nameTok == null || !ident(nameTok.text) || peek(1) != "(") { skipStatement(); return }
    p++
    val m = PsiMethodImpl(owner, start, nameTok.e, mods, nameTok.text, ret)
    StandInPsiElement(m, nameTok.s, nameTok.e)
    val list = PsiParameterListImpl(m, toks[p].s, toks[p].e)
    p++
    while (p < toks.size && peek() != ")") {
      val ps = toks[p].s
      while (peek() == "final" || peek() == "@") if (peek() == "@") annotation() else p++
      var ty = type()
      val nt = toks.getOrNull(p) ?: break
      if (ty.isEmpty() || !ident(nt.text)) { p++; continue }
      p++
      while (peek() == "[" && peek(1) == "]") { ty += "[]"; p += 2 }
      StandInPsiElement(PsiParameterImpl(list, ps, nt.e, nt.text, ty), nt.s, nt.e)
      if (peek() == ",") p++
    }
    list.setRange(list.startOffset, toks.getOrNull(p)?.e ?: t.length)
    p++
    while (p < toks.size && peek() != "{" && peek() != ";" && peek() != "}") p++
    if (peek() == "{") skipBalanced() else if (peek() == ";") p++
    m.setRange(start, toks[minOf(p, toks.size) - 1].e)
  }
}
