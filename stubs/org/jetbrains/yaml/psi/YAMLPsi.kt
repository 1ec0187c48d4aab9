// Stand-in for the host IDE's YAML PSI: documents, block mappings, block sequences and scalars with their offsets.
package org.jetbrains.yaml.psi

import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import com.intellij.psi.impl.StandInPsiElement
import com.intellij.psi.impl.StandInPsiFile
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.yaml.YAMLLanguage

class YAMLFile(manager: PsiManager, file: VirtualFile, text: String) : StandInPsiFile(manager, file, YAMLLanguage.INSTANCE, text)

class YAMLDocument(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end)

abstract class YAMLValue(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end)

class YAMLMapping(parent: PsiElement, start: Int, end: Int) : YAMLValue(parent, start, end)

class YAMLSequence(parent: PsiElement, start: Int, end: Int) : YAMLValue(parent, start, end)

class YAMLSequenceItem(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end)

class YAMLScalar(parent: PsiElement, start: Int, end: Int) : YAMLValue(parent, start, end)

class YAMLKeyValue(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end), PsiNamedElement {
  val key: PsiElement? get() = firstChild?.takeIf { it !is YAMLValue }
  val keyText: String get() = key?.text?.let { if (it.length > 1 && (it[0] == '"' || it[0] == '\'')) it.substring(1, it.length - 1) else it } ?: ""
  val value: YAMLValue? get() = children.firstOrNull { it is YAMLValue } as YAMLValue?
  override fun getName(): String = keyText
}
