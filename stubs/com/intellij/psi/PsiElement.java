// Stand-in for the host IDE's PSI element: only what this plug-in and the other stand-ins call.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

/**
 * Lacks many platform members, such as getManager and getNode.
 */
public interface PsiElement extends UserDataHolder {
  Project getProject();
  PsiFile getContainingFile();
  PsiElement getParent();
  PsiElement[] getChildren();
  PsiElement getFirstChild();
  PsiElement getLastChild();
  PsiElement getNextSibling();
  PsiElement getPrevSibling();
  TextRange getTextRange();
  int getTextOffset();
  int getTextLength();
  String getText();
  Language getLanguage();
  boolean isValid();
  PsiElement getOriginalElement();
  PsiElement getNavigationElement();
  PsiReference getReference();
  void accept(PsiElementVisitor visitor);
  void acceptChildren(PsiElementVisitor visitor);
}
