// Stand-in for the host IDE's Java file PSI.
package com.intellij.psi;

public interface PsiJavaFile extends PsiFile {
  String getPackageName();
  PsiClass[] getClasses();
}
