// Stand-in for the host IDE's named PSI element.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
  String getName();
}
