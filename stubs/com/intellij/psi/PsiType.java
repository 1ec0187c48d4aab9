// Stand-in for the host IDE's Java type: the type as written, qualified where the file says how.
package com.intellij.psi;

public class PsiType {
  private final String canonicalText;

  public PsiType(String canonicalText) { this.canonicalText = canonicalText; }

  public String getCanonicalText() { return canonicalText; }

  public String getPresentableText() { return canonicalText.replaceAll("[\\w$]+\\.", ""); }

  @Override public String toString() { return canonicalText; }
}
