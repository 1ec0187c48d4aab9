// Stand-in for the host IDE's document implementation.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Document

class DocumentImpl(text: CharSequence) : Document {
  private val buffer = StringBuilder(text)
  @Volatile private var stamp = 0L

  @Synchronized override fun getText() = buffer.toString()
  override fun getCharsSequence(): CharSequence = getText()
  @Synchronized override fun getTextLength() = buffer.length
  @Synchronized override fun getLineCount() = if (buffer.isEmpty()) 0 else buffer.count { it == '\n' } + 1
  @Synchronized override fun getLineNumber(offset: Int) = (0 until offset.coerceAtMost(buffer.length)).count { buffer[it] == '\n' }
  @Synchronized override fun getLineStartOffset(line: Int): Int {
    var offset = 0
    repeat(line) { offset = buffer.indexOf("\n", offset).also { require(it >= 0) { "No line $line" } } + 1 }
    return offset
  }
  @Synchronized override fun getLineEndOffset(line: Int) = getLineStartOffset(line).let { s -> buffer.indexOf("\n", s).let { if (it < 0) buffer.length else it } }
  override fun insertString(offset: Int, s: CharSequence) = replaceString(offset, offset, s)
  override fun deleteString(startOffset: Int, endOffset: Int) = replaceString(startOffset, endOffset, "")
  /**
   * Edits need no write action here and any text is accepted, while IntelliJ's DocumentImpl
   * requires write access and rejects carriage returns.
   */
  @Synchronized override fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
    buffer.replace(startOffset, endOffset, s.toString())
    stamp++
  }
  override fun setText(text: CharSequence) = replaceString(0, getTextLength(), text)
  override fun getModificationStamp() = stamp
}
