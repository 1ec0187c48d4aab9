// Stand-in for the host IDE's text editor, its caret and its selection.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface Editor {
  val document: Document
  val project: Project?
  val virtualFile: VirtualFile?
  val caretModel: CaretModel
  val selectionModel: SelectionModel
}

class CaretModel(private val document: Document) {
  var offset: Int = 0
    private set
  fun moveToOffset(offset: Int) { this.offset = offset.coerceIn(0, document.textLength) }
}

class SelectionModel(private val document: Document) {
  var selectionStart: Int = 0
    private set
  var selectionEnd: Int = 0
    private set
  val selectedText: String? get() = if (selectionStart == selectionEnd) null else document.charsSequence.substring(selectionStart, selectionEnd)
  fun setSelection(startOffset: Int, endOffset: Int) {
    selectionStart = startOffset.coerceIn(0, document.textLength)
    selectionEnd = endOffset.coerceIn(selectionStart, document.textLength)
  }
}
