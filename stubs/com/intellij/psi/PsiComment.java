// Stand-in for the host IDE's PSI comment.
package com.intellij.psi;

public interface PsiComment extends PsiElement {}
