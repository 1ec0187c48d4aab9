// Stand-in for the host IDE's PSI manager and PSI document manager: files parsed by the stand-in parsers, cached per file.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.StandInParser
import com.intellij.psi.impl.StandInPsiElement
import com.intellij.psi.impl.StandInPsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.xml.XmlTag

class PsiManager(val project: Project) {
  private val files = HashMap<String, PsiFile>()

  @Synchronized
  fun findFile(file: VirtualFile): PsiFile? {
    if (file.isDirectory || !file.exists()) return null
    val text = FileDocumentManager.getInstance().getDocument(file)?.text ?: String(file.contentsToByteArray())
    val old = files[file.path]
    // The platform's PSI follows a document only after a commit; here each call reparses when the
    // document or file text has changed, and keeps the old file object when the new parse has the
    // same class.
    if (old != null && old.text == text) return old
    val fresh = parse(file, text)
    if (old is StandInPsiFile && fresh is StandInPsiFile && old.javaClass == fresh.javaClass) {
      old.adopt(fresh)
      return old
    }
    files[file.path] = fresh
    return fresh
  }

  fun findDirectory(file: VirtualFile): PsiDirectory? = if (file.isDirectory) Dir(this, file) else null

  fun parse(file: VirtualFile, text: String): PsiFile {
    val ext = file.extension?.lowercase()
    return parsers[ext]?.parse(this, file, text)
      ?: StandInPsiFile(this, file, Language.findLanguageByID(if (ext == "json") "JSON" else "TEXT"), text)
  }

  fun commitAll() = synchronized(this) { files.values.toList() }.forEach { f -> f.virtualFile?.let { findFile(it) } }

  private class Dir(val manager: PsiManager, val file: VirtualFile) : StandInPsiElement(null, 0, 0), PsiDirectory {
    override fun getName(): String = file.name
    override fun getVirtualFile() = file
    override fun getProject() = manager.project
    override fun getContainingFile(): PsiFile? = null
    override fun equals(other: Any?) = other is Dir && other.file == file
    override fun hashCode() = file.hashCode()
  }

  companion object {
    private val parsers: Map<String, StandInParser> by lazy {
      listOf("org.jetbrains.yaml.psi.impl.YamlStandInParser", "com.intellij.psi.impl.source.JavaStandInParser",
             "org.jetbrains.kotlin.psi.KtStandInParser", "com.jetbrains.cidr.lang.psi.OCStandInParser")
        .mapNotNull { runCatching { Class.forName(it).getField("INSTANCE").get(null) as StandInParser }.getOrNull() }
        .flatMap { p -> p.extensions.map { it.lowercase() to p } }.toMap()
    }

    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}

class PsiDocumentManager(private val project: Project) {
  fun getDocument(file: PsiFile): Document? = file.virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }

  fun commitDocument(document: Document) {
    FileDocumentManager.getInstance().getFile(document)?.let { PsiManager.getInstance(project).findFile(it) }
  }

  fun commitAllDocuments() = PsiManager.getInstance(project).commitAll()

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}

class JavaPsiFacade(private val project: Project) {
  fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? = findClasses(qualifiedName, scope).firstOrNull()

  fun findClasses(qualifiedName: String, scope: GlobalSearchScope): Array<PsiClass> {
    fun all(cs: Array<PsiClass>): List<PsiClass> = cs.flatMap { listOf(it) + all(it.innerClasses) }
    val manager = PsiManager.getInstance(project)
    return scope.files().filter { it.extension == "java" }.mapNotNull { manager.findFile(it) as? PsiJavaFile }
      .flatMap { all(it.classes) }.filter { it.qualifiedName == qualifiedName }.toList().toTypedArray()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): JavaPsiFacade = project.getService(JavaPsiFacade::class.java)
  }
}

class XmlElementFactory {
  fun createTagFromText(text: String): XmlTag = XmlTag(text)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): XmlElementFactory = project.getService(XmlElementFactory::class.java)
  }
}
