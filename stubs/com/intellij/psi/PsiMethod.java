// Stand-in for the host IDE's Java method PSI: only what this plug-in calls.
package com.intellij.psi;

import com.intellij.lang.jvm.JvmMethod;

public interface PsiMethod extends PsiNameIdentifierOwner, JvmMethod {
  PsiClass getContainingClass();
  PsiParameterList getParameterList();
  boolean isConstructor();
  PsiType getReturnType();
}
