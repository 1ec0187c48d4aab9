// Stand-in host's base of every PSI element: a node of a parsed file, its text taken from the file by offsets.
package com.intellij.psi.impl;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.*;
import java.util.ArrayList;
import java.util.List;

public class StandInPsiElement extends UserDataHolderBase implements PsiElement {
  private PsiElement parent;
  final List<StandInPsiElement> kids = new ArrayList<>();
  private int start, end;
  boolean valid = true;

  public StandInPsiElement(PsiElement parent, int startOffset, int endOffset) {
    this.parent = parent;
    start = startOffset;
    end = endOffset;
    if (parent instanceof StandInPsiElement p) {
      int i = p.kids.size();
      while (i > 0 && p.kids.get(i - 1).start > start) i--;
      p.kids.add(i, this);
    }
  }

  public int getStartOffset() { return start; }
  public int getEndOffset() { return end; }
  public void setRange(int startOffset, int endOffset) { start = startOffset; end = endOffset; }

  /**
   * An element with no containing file gives null here, unlike the platform, where getProject
   * never returns null.
   */
  @Override public Project getProject() { PsiFile f = getContainingFile(); return f == null ? null : f.getProject(); }
  @Override public PsiFile getContainingFile() {
    PsiElement e = this;
    while (e != null && !(e instanceof PsiFile)) e = e.getParent();
    return (PsiFile) e;
  }
  @Override public PsiElement getParent() { return parent; }
  @Override public PsiElement[] getChildren() { return kids.toArray(new PsiElement[0]); }
  @Override public PsiElement getFirstChild() { return kids.isEmpty() ? null : kids.get(0); }
  @Override public PsiElement getLastChild() { return kids.isEmpty() ? null : kids.get(kids.size() - 1); }
  @Override public PsiElement getNextSibling() { return sibling(1); }
  @Override public PsiElement getPrevSibling() { return sibling(-1); }

  private PsiElement sibling(int d) {
    if (!(parent instanceof StandInPsiElement p)) return null;
    int i = p.kids.indexOf(this);
    return i < 0 || i + d < 0 || i + d >= p.kids.size() ? null : p.kids.get(i + d);
  }

  @Override public TextRange getTextRange() { return new TextRange(start, end); }
  @Override public int getTextOffset() { return start; }
  @Override public int getTextLength() { return end - start; }
  @Override public String getText() {
    PsiFile f = getContainingFile();
    String t = f == null ? "" : f.getText();
    return t.substring(Math.min(start, t.length()), Math.min(end, t.length()));
  }
  /**
   * Gives null when there is no containing file, unlike the platform, where getLanguage never
   * returns null.
   */
  @Override public Language getLanguage() { PsiFile f = getContainingFile(); return f == null ? null : f.getLanguage(); }
  @Override public boolean isValid() { return valid && (parent == null || parent.isValid()); }
  @Override public PsiElement getOriginalElement() { return this; }
  @Override public PsiElement getNavigationElement() { return this; }
  @Override public PsiReference getReference() { return null; }
  @Override public void accept(PsiElementVisitor visitor) { visitor.visitElement(this); }
  @Override public void acceptChildren(PsiElementVisitor visitor) { for (PsiElement c : getChildren()) c.accept(visitor); }

  void moveChildrenTo(StandInPsiElement to) {
    for (StandInPsiElement c : kids) { c.parent = to; to.kids.add(c); }
    kids.clear();
  }

  void invalidate() { valid = false; for (StandInPsiElement c : kids) c.invalidate(); }

  @Override public String toString() { return getClass().getSimpleName() + getTextRange(); }
}
