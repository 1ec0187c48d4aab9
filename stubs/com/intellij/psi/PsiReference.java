// Stand-in for the host IDE's PSI reference.
package com.intellij.psi;

public interface PsiReference {
  PsiElement getElement();
  PsiElement resolve();
  default boolean isReferenceTo(PsiElement element) { return resolve() == element; }
}
