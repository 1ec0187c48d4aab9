// Stand-in for the host IDE's file documents and file editors: only what this plug-in calls.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileDocumentManager private constructor() {
  private class Entry(val document: Document, var savedStamp: Long, var fileStamp: Long)
  private val entries = ConcurrentHashMap<VirtualFile, Entry>()
  private fun VirtualFile.diskStamp() = timeStamp * 31 + length + modificationStamp * 7

  @Synchronized fun getDocument(file: VirtualFile): Document? {
    if (file.isDirectory || !file.exists()) return null
    val entry = entries[file]
    if (entry != null) {
      if (entry.document.modificationStamp == entry.savedStamp && entry.fileStamp != file.diskStamp()) {
        entry.document.setText(file.contentsToByteArray().toString(Charsets.UTF_8).replace("\r\n", "\n"))
        entry.savedStamp = entry.document.modificationStamp
        entry.fileStamp = file.diskStamp()
      }
      return entry.document
    }
    // Text is always read as UTF-8 with only CRLF turned into LF; IntelliJ uses the file's own
    // charset and also converts a lone CR.
    val document = DocumentImpl(file.contentsToByteArray().toString(Charsets.UTF_8).replace("\r\n", "\n"))
    entries[file] = Entry(document, document.modificationStamp, file.diskStamp())
    return document
  }

  fun getCachedDocument(file: VirtualFile): Document? = entries[file]?.document
  fun getFile(document: Document): VirtualFile? = entries.entries.firstOrNull { it.value.document === document }?.key
  fun isDocumentUnsaved(document: Document): Boolean = entries.values.any { it.document === document && it.savedStamp != document.modificationStamp }

  @Synchronized fun saveDocument(document: Document) {
    val file = getFile(document) ?: return
    val entry = entries.getValue(file)
    if (entry.savedStamp == document.modificationStamp) return
    // Always written as UTF-8 with LF endings; IntelliJ writes back the file's own charset and
    // line separator.
    file.setBinaryContent(document.text.toByteArray(Charsets.UTF_8))
    entry.savedStamp = document.modificationStamp
    entry.fileStamp = file.diskStamp()
  }

  fun saveAllDocuments() = entries.values.map { it.document }.forEach(::saveDocument)

  companion object {
    private val instance = FileDocumentManager()
    @JvmStatic fun getInstance(): FileDocumentManager = instance
  }
}

class OpenFileDescriptor private constructor(val project: Project, val file: VirtualFile, val line: Int, val column: Int, val offset: Int) {
  constructor(project: Project, file: VirtualFile, line: Int, column: Int) : this(project, file, line, column, -1)
  constructor(project: Project, file: VirtualFile, offset: Int) : this(project, file, -1, -1, offset)
  constructor(project: Project, file: VirtualFile) : this(project, file, -1, -1, 0)

  fun navigate(requestFocus: Boolean) { FileEditorManager.getInstance(project).openTextEditor(this, requestFocus) }
}

class FileEditorManager(private val project: Project) {
  private class TextEditor(override val project: Project, override val virtualFile: VirtualFile, override val document: Document) : Editor {
    override val caretModel = CaretModel(document)
    override val selectionModel = SelectionModel(document)
  }
  private val editors = LinkedHashMap<VirtualFile, Editor>()

  var selectedTextEditor: Editor? = null
    private set
  val openFiles: List<VirtualFile> get() = synchronized(editors) { editors.keys.toList() }

  fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
    val document = FileDocumentManager.getInstance().getDocument(descriptor.file) ?: return null
    val editor = synchronized(editors) { editors.getOrPut(descriptor.file) { TextEditor(project, descriptor.file, document) } }
    val offset = if (descriptor.offset >= 0) descriptor.offset
    else if (document.lineCount == 0) 0
    else {
      val line = descriptor.line.coerceIn(0, document.lineCount - 1)
      (document.getLineStartOffset(line) + descriptor.column.coerceAtLeast(0)).coerceAtMost(document.getLineEndOffset(line))
    }
    editor.caretModel.moveToOffset(offset)
    selectedTextEditor = editor
    // Printing the file and its 1-based caret line to standard output is stub-only; the IDE prints
    // nothing here.
    println("[editor] ${descriptor.file.path}:${document.getLineNumber(editor.caretModel.offset) + 1}")
    return editor
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
