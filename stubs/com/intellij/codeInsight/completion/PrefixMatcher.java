// Stand-in for the host IDE's completion prefix matcher.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class PrefixMatcher {
  private final String prefix;

  protected PrefixMatcher(String prefix) { this.prefix = prefix; }

  public String getPrefix() { return prefix; }

  public abstract boolean prefixMatches(String name);

  /**
   * Unlike the platform, ignores the element's other lookup strings.
   */
  public boolean prefixMatches(LookupElement element) { return prefixMatches(element.getLookupString()); }

  public abstract PrefixMatcher cloneWithPrefix(String prefix);
}
