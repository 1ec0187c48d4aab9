// Stand-in for the host IDE's language: languages are told apart by their id.
package com.intellij.lang;

public abstract class Language {
  private final String id;

  protected Language(String id) { this.id = id; }

  public String getID() { return id; }

  public static Language findLanguageByID(String id) { return new Language(id) {}; }

  @Override public boolean equals(Object o) { return o instanceof Language l && l.id.equals(id); }

  @Override public int hashCode() { return id.hashCode(); }

  @Override public String toString() { return id; }
}
