// Stand-in for the host IDE's completion item.
package com.intellij.codeInsight.lookup;

public abstract class LookupElement {
  public abstract String getLookupString();

  @Override public String toString() { return getLookupString(); }
}
