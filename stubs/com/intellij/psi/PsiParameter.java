// Stand-in for the host IDE's Java parameter PSI.
package com.intellij.psi;

public interface PsiParameter extends PsiNameIdentifierOwner {
  PsiType getType();
}
