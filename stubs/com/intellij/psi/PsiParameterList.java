// Stand-in for the host IDE's Java parameter list PSI.
package com.intellij.psi;

public interface PsiParameterList extends PsiElement {
  PsiParameter[] getParameters();
}
