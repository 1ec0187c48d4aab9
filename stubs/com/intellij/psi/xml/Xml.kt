// Stand-in for the host IDE's XML tag PSI: the attributes of one start tag, read and changed in place.
package com.intellij.psi.xml

class XmlAttribute(val name: String, val value: String)

class XmlTag(source: String) {
  var text: String
    private set
  private var startTagEnd = 0

  init {
    val m = Regex("<[A-Za-z_]").find(source) ?: throw IllegalArgumentException("No XML tag in: $source")
    text = source.substring(m.range.first).trimEnd()
    scan()
  }

  val name: String get() = text.drop(1).takeWhile { !it.isWhitespace() && it != '>' && it != '/' }

  private fun attributes(): List<MatchResult> {
    scan()
    return ATTR.findAll(text.substring(0, startTagEnd)).toList()
  }

  private fun scan() {
    var q = ' '
    startTagEnd = text.indices.first { i ->
      val c = text[i]
      if (q == ' ' && (c == '"' || c == '\'')) q = c else if (c == q) q = ' '
      q == ' ' && c == '>'
    }.let { if (text[it - 1] == '/') it - 1 else it }
  }

  private fun find(name: String, namespace: String): MatchResult? {
    val attrs = attributes()
    // Prefixes are taken only from xmlns attributes on this same tag, while IntelliJ's XmlTag also
    // resolves prefixes that are declared on enclosing tags.
    val prefixes = attrs.filter { it.groupValues[1].startsWith("xmlns:") && value(it) == namespace }.map { it.groupValues[1].substring(6) }
    return attrs.firstOrNull { a ->
      val n = a.groupValues[1]
      if (namespace.isEmpty()) n == name else prefixes.any { n == "$it:$name" }
    }
  }

  private fun value(m: MatchResult) = (m.groups[2] ?: m.groups[3])!!.value
    .replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

  fun getAttribute(name: String, namespace: String): XmlAttribute? = find(name, namespace)?.let { XmlAttribute(name, value(it)) }

  fun setAttribute(name: String, namespace: String, value: String) {
    val escaped = value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
    val old = find(name, namespace)
    if (old != null) {
      val v = (old.groups[2] ?: old.groups[3])!!.range
      text = text.replaceRange(v.first, v.last + 1, escaped)
    } else {
      val prefix = attributes().firstOrNull { it.groupValues[1].startsWith("xmlns:") && value(it) == namespace }?.groupValues?.get(1)?.substring(6)
      text = text.substring(0, startTagEnd) + " ${if (prefix != null) "$prefix:" else ""}$name=\"$escaped\"" + text.substring(startTagEnd)
    }
  }

  private companion object {
    val ATTR = Regex("""([\w:.-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
  }
}
