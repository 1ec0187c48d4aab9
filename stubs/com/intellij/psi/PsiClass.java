// Stand-in for the host IDE's Java class PSI: only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.jvm.JvmModifiersOwner;

public interface PsiClass extends PsiNameIdentifierOwner, JvmModifiersOwner {
  String getQualifiedName();
  PsiClass getContainingClass();
  PsiClass[] getInnerClasses();
  PsiMethod[] getMethods();
  PsiMethod[] getAllMethods();
  PsiMethod[] getConstructors();
  PsiMethod[] findMethodsByName(String name, boolean checkBases);
}
