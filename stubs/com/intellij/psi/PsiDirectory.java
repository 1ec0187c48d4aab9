// Stand-in for the host IDE's PSI directory.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiNamedElement {
  VirtualFile getVirtualFile();
}
