// Stand-in for the host IDE's Kotlin PSI: only what this plug-in calls, built by KtStandInParser.
package org.jetbrains.kotlin.psi

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNameIdentifierOwner
import com.intellij.psi.impl.StandInPsiElement
import com.intellij.psi.impl.StandInPsiFile
import org.jetbrains.kotlin.idea.KotlinLanguage
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

interface KtElement : PsiElement {
  val containingKtFile: KtFile get() = containingFile as KtFile
}

interface KtAnnotated : KtElement {
  val annotationEntries: List<KtAnnotationEntry>
}

open class KtElementImpl(parent: PsiElement, start: Int, end: Int) : StandInPsiElement(parent, start, end), KtElement

class KtFile(manager: PsiManager, file: VirtualFile, text: String) : StandInPsiFile(manager, file, KotlinLanguage, text), KtAnnotated {
  val packageFqName: FqName get() = children.firstNotNullOfOrNull { it as? KtPackageDirective }?.fqName ?: FqName.ROOT
  val importDirectives: List<KtImportDirective> get() = children.filterIsInstance<KtImportDirective>()
  val declarations: List<KtDeclaration> get() = children.filterIsInstance<KtDeclaration>()
  override val annotationEntries: List<KtAnnotationEntry> get() = children.filterIsInstance<KtAnnotationEntry>()
}

class KtPackageDirective(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end) {
  val fqName: FqName get() = FqName(text.removePrefix("package").trim())
}

class KtImportDirective(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end) {
  /**
   * For `import a.b.*` this keeps the `.*` in the name, and it never gives null. The Kotlin
   * plug-in's importedFqName leaves the star out, giving a.b, and is null for an import with no
   * path.
   */
  val importedFqName: FqName? get() = FqName(text.removePrefix("import").substringBefore(" as ").trim())
  val aliasName: String? get() = text.substringAfter(" as ", "").trim().ifEmpty { null }
}

class KtModifierList(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end), KtAnnotated {
  override val annotationEntries: List<KtAnnotationEntry> get() = children.filterIsInstance<KtAnnotationEntry>()

  fun hasModifier(token: KtModifierKeywordToken): Boolean = getModifier(token) != null
  fun getModifier(token: KtModifierKeywordToken): PsiElement? = children.firstOrNull { it !is KtAnnotationEntry && it.text == token.value }
}

abstract class KtDeclaration(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end), KtAnnotated {
  val modifierList: KtModifierList? get() = children.firstNotNullOfOrNull { it as? KtModifierList }
  override val annotationEntries: List<KtAnnotationEntry> get() = modifierList?.annotationEntries.orEmpty()
}

abstract class KtNamedDeclaration(parent: PsiElement, start: Int, end: Int) : KtDeclaration(parent, start, end), PsiNameIdentifierOwner {
  internal var nameElement: PsiElement? = null

  override fun getName(): String? = nameElement?.text?.removeSurrounding("`")
  override fun getNameIdentifier(): PsiElement? = nameElement

  val fqName: FqName?
    get() {
      val name = name ?: return null
      val outer = when (val parent = parent) {
        is KtFile -> parent.packageFqName
        is KtClassBody -> (parent.parent as? KtClassOrObject)?.fqName ?: return null
        else -> return null
      }
      return FqName(if (outer.asString().isEmpty()) name else "${outer.asString()}.$name")
    }
}

class KtClassBody(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end)

abstract class KtClassOrObject(parent: PsiElement, start: Int, end: Int) : KtNamedDeclaration(parent, start, end) {
  val declarations: List<KtDeclaration>
    get() = children.firstNotNullOfOrNull { it as? KtClassBody }?.children?.filterIsInstance<KtDeclaration>().orEmpty()
}

class KtClass(parent: PsiElement, start: Int, end: Int) : KtClassOrObject(parent, start, end)

class KtObjectDeclaration(parent: PsiElement, start: Int, end: Int) : KtClassOrObject(parent, start, end) {
  fun isCompanion(): Boolean = modifierList?.hasModifier(KtModifierKeywordToken("companion")) == true
}

abstract class KtFunction(parent: PsiElement, start: Int, end: Int) : KtNamedDeclaration(parent, start, end) {
  val valueParameters: List<KtParameter> get() = children.filterIsInstance<KtParameter>()
  /**
   * With no name element the name offset counts as 0. On a nameless function a receiver type is
   * then given by typeReference, and receiverTypeReference is null. The Kotlin plug-in instead
   * tells receiver and return type apart by where they sit around the parameter list.
   */
  val receiverTypeReference: KtTypeReference? get() = typeReferences.firstOrNull { it.textOffset < (nameElement?.textOffset ?: 0) }
  val typeReference: KtTypeReference? get() = typeReferences.firstOrNull { it.textOffset > (nameElement?.textOffset ?: 0) }
  val bodyExpression: KtExpression? get() = children.firstNotNullOfOrNull { it as? KtExpression }

  private val typeReferences get() = children.filterIsInstance<KtTypeReference>()
}

class KtNamedFunction(parent: PsiElement, start: Int, end: Int) : KtFunction(parent, start, end) {
  val isLocal: Boolean get() = parent !is KtFile && parent !is KtClassBody
}

abstract class KtConstructor<T : KtConstructor<T>>(parent: PsiElement, start: Int, end: Int) : KtFunction(parent, start, end)

class KtParameter(parent: PsiElement, start: Int, end: Int) : KtNamedDeclaration(parent, start, end) {
  val typeReference: KtTypeReference? get() = children.firstNotNullOfOrNull { it as? KtTypeReference }
}

class KtTypeReference(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end)

open class KtExpression(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end)

class KtBlockExpression(parent: PsiElement, start: Int, end: Int) : KtExpression(parent, start, end)

class KtStringTemplateExpression(parent: PsiElement, start: Int, end: Int) : KtExpression(parent, start, end) {
  val entries: Array<KtStringTemplateEntry> get() = children.filterIsInstance<KtStringTemplateEntry>().toTypedArray()
}

class KtStringTemplateEntry(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end)

class KtAnnotationEntry(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end) {
  internal var nameElement: PsiElement? = null

  val shortName: Name? get() = nameElement?.text?.let(Name::identifier)
  val valueArguments: List<KtValueArgument> get() = children.filterIsInstance<KtValueArgument>()
}

class KtValueArgument(parent: PsiElement, start: Int, end: Int) : KtElementImpl(parent, start, end) {
  fun getArgumentExpression(): KtExpression? = children.firstNotNullOfOrNull { it as? KtExpression }
}

fun namedFunctionVisitor(block: (KtNamedFunction) -> Unit): PsiElementVisitor = object : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (element is KtNamedFunction) block(element)
  }
}
