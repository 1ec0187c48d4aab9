// Stand-in host's base of every PSI file: holds the text and is reparsed in place when the text changes.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.*;

public class StandInPsiFile extends StandInPsiElement implements PsiFile {
  private final PsiManager manager;
  private final VirtualFile file;
  private final Language language;
  private String text;
  private long stamp;

  public StandInPsiFile(PsiManager manager, VirtualFile file, Language language, String text) {
    super(null, 0, text.length());
    this.manager = manager;
    this.file = file;
    this.language = language;
    this.text = text;
  }

  public PsiManager getManager() { return manager; }
  @Override public Project getProject() { return manager.getProject(); }
  @Override public PsiFile getContainingFile() { return this; }
  @Override public String getName() { return file == null ? "" : file.getName(); }
  @Override public VirtualFile getVirtualFile() { return file; }
  @Override public String getText() { return text; }
  @Override public Language getLanguage() { return language; }
  @Override public long getModificationStamp() { return stamp; }
  @Override public void accept(PsiElementVisitor visitor) { visitor.visitFile(this); }

  /**
   * The platform returns the leaf at the offset; here it is the deepest node covering it, possibly
   * the file itself.
   */
  @Override public PsiElement findElementAt(int offset) {
    if (offset < 0 || offset >= text.length()) return null;
    StandInPsiElement e = this;
    boolean found = true;
    while (found) {
      found = false;
      for (StandInPsiElement c : e.kids) {
        if (c.getStartOffset() <= offset && offset < c.getEndOffset()) { e = c; found = true; break; }
      }
    }
    return e;
  }

  public int offsetOf(int line, int column) {
    int o = 0;
    for (int l = 1; l < line && o >= 0; l++) o = text.indexOf('\n', o) + 1;
    if (o < 0 || (line > 1 && o == 0)) return -1;
    if (column > 0) return Math.min(o + column - 1, text.length());
    while (o < text.length() && (text.charAt(o) == ' ' || text.charAt(o) == '\t')) o++;
    return o;
  }

  public PsiElement elementAt(int line, int column) { return findElementAt(offsetOf(line, column)); }

  /**
   * All old elements are invalidated here; the platform's reparse keeps unchanged elements valid.
   */
  public void adopt(StandInPsiFile fresh) {
    for (StandInPsiElement c : kids) c.invalidate();
    kids.clear();
    fresh.moveChildrenTo(this);
    text = fresh.text;
    setRange(0, text.length());
    stamp++;
  }
}
