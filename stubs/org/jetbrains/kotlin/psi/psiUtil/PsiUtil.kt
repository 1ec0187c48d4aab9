// Stand-in for the host IDE's Kotlin PSI helpers: only what this plug-in calls.
package org.jetbrains.kotlin.psi.psiUtil

import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.psi.KtClassBody
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtDeclaration

val KtDeclaration.containingClassOrObject: KtClassOrObject? get() = (parent as? KtClassBody)?.parent as? KtClassOrObject

val PsiElement.endOffset: Int get() = textRange.endOffset
