// Stand-in for the host IDE's text range: only what this plug-in calls.
package com.intellij.openapi.util;

public class TextRange {
  private final int start, end;

  /**
   * No check that 0 <= start <= end here; the IDE's range rejects such offsets.
   */
  public TextRange(int start, int end) { this.start = start; this.end = end; }

  public int getStartOffset() { return start; }

  public int getEndOffset() { return end; }

  public int getLength() { return end - start; }

  public String substring(String s) { return s.substring(start, end); }

  @Override public boolean equals(Object o) { return o instanceof TextRange r && r.start == start && r.end == end; }

  @Override public int hashCode() { return start * 31 + end; }

  @Override public String toString() { return "(" + start + "," + end + ")"; }
}
