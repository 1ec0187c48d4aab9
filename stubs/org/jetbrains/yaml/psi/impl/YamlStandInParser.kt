// Stand-in host's YAML parser: block mappings, block sequences and scalars, line by line, with offsets.
package org.jetbrains.yaml.psi.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.StandInParser
import com.intellij.psi.impl.StandInPsiElement
import org.jetbrains.yaml.psi.*

object YamlStandInParser : StandInParser {
  override val extensions = setOf("yaml", "yml")

  override fun parse(manager: PsiManager, file: VirtualFile, text: String): PsiFile =
    YAMLFile(manager, file, text).also { Parser(text).documents(it) }
}

private class Line(val indent: Int, val start: Int, val end: Int)

private class Parser(val t: String) {
  var ls = ArrayList<Line>()
  var i = 0

  fun documents(file: YAMLFile) {
    var o = 0
    var docStart = 0
    while (o <= t.length) {
      val e = t.indexOf('\n', o).let { if (it < 0) t.length else it }
      val raw = t.substring(o, e).trimEnd()
      if (raw == "---" || raw.startsWith("--- ")) {
        if (o > docStart) document(file, docStart, o)
        docStart = o
      } else line(o, e)
      o = e + 1
    }
    document(file, docStart, t.length)
  }

  fun line(o: Int, e: Int) {
    var s = o
    while (s < e && t[s] == ' ') s++
    if (s == e || t[s] == '#' || t[s] == '\r') return
    var q = ' '
    var end = e
    for (c in s until e) {
      val ch = t[c]
      if (q != ' ') { if (ch == q && (q == '\'' || t[c - 1] != '\\')) q = ' ' }
      else if ((ch == '"' || ch == '\'') && (c == s || t[c - 1] in " [{,-:")) q = ch
      else if (ch == '#' && t[c - 1].isWhitespace()) { end = c; break }
    }
    while (end > s && t[end - 1].isWhitespace()) end--
    ls.add(Line(s - o, s, end))
  }

  fun document(file: YAMLFile, start: Int, end: Int) {
    val doc = YAMLDocument(file, start, end)
    i = 0
    while (i < ls.size) { val b = i; block(doc, 0); if (i == b) i++ }
    ls = ArrayList()
  }

  fun isDash(l: Line) = t[l.start] == '-' && (l.start + 1 == l.end || t[l.start + 1] == ' ')

  fun keyColon(l: Line): Int {
    var c = l.start
    val first = t[c]
    // A line starting with [ or { is never taken as a key. A flow collection therefore ends up as
    // one YAMLScalar, whereas the host's YAML parser builds flow mapping and flow sequence
    // elements for it.
    if (first == '[' || first == '{') return -1
    if (first == '"' || first == '\'') {
      c = t.indexOf(first, c + 1).takeIf { it in 0 until l.end } ?: return -1
      c++
      while (c < l.end && t[c] == ' ') c++
      return if (c < l.end && t[c] == ':' && (c + 1 == l.end || t[c + 1] == ' ')) c else -1
    }
    while (c < l.end) {
      if (t[c] == ':' && (c + 1 == l.end || t[c + 1] == ' ' || t[c + 1] == '\t')) return c
      c++
    }
    return -1
  }

  fun block(parent: PsiElement, min: Int): YAMLValue? {
    if (i >= ls.size || ls[i].indent < min) return null
    val l = ls[i]
    return when {
      isDash(l) -> sequence(parent, l.indent)
      keyColon(l) >= 0 -> mapping(parent, l.indent)
      else -> { i++; YAMLScalar(parent, l.start, l.end) }
    }
  }

  fun sequence(parent: PsiElement, ind: Int): YAMLSequence {
    val s = YAMLSequence(parent, ls[i].start, ls[i].end)
    while (i < ls.size && ls[i].indent >= ind) {
      val l = ls[i]
      if (l.indent > ind) { i++; continue }
      if (!isDash(l)) break
      val item = YAMLSequenceItem(s, l.start, l.end)
      var c = l.start + 1
      while (c < l.end && t[c] == ' ') c++
      if (c >= l.end) { i++; block(item, ind + 1) }
      else { ls[i] = Line(l.indent + c - l.start, c, l.end); block(item, ls[i].indent) }
      fit(item)
    }
    return fit(s)
  }

  fun mapping(parent: PsiElement, ind: Int): YAMLMapping {
    val m = YAMLMapping(parent, ls[i].start, ls[i].end)
    while (i < ls.size && ls[i].indent >= ind) {
      val l = ls[i]
      val colon = keyColon(l)
      i++
      if (l.indent > ind || colon < 0) continue
      val kv = YAMLKeyValue(m, l.start, l.end)
      var ke = colon
      while (ke > l.start && t[ke - 1] == ' ') ke--
      StandInPsiElement(kv, l.start, ke)
      var v = colon + 1
      while (v < l.end && t[v] == ' ') v++
      if (v < l.end) {
        var e = l.end
        if (t[v] == '|' || t[v] == '>') while (i < ls.size && ls[i].indent > ind) e = ls[i++].end
        YAMLScalar(kv, v, e)
      } else if (i < ls.size && ls[i].indent > ind) block(kv, ind + 1)
      else if (i < ls.size && ls[i].indent == ind && isDash(ls[i])) sequence(kv, ind)
      fit(kv)
    }
    return fit(m)
  }

  fun <T : StandInPsiElement> fit(e: T): T {
    val last = e.lastChild as? StandInPsiElement
    if (last != null && last.endOffset > e.endOffset) e.setRange(e.startOffset, last.endOffset)
    return e
  }
}
