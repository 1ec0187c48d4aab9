// Stand-in for the host IDE's PSI file: only what this plug-in and the other stand-ins call.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiNamedElement {
  VirtualFile getVirtualFile();
  long getModificationStamp();
  PsiElement findElementAt(int offset);
}
