// Stand-in for the host IDE's message bus topic: topics are equal when their listener class is.
package com.intellij.util.messages;

public class Topic<L> {
  private final String displayName;
  private final Class<L> listenerClass;

  public Topic(String displayName, Class<L> listenerClass) {
    this.displayName = displayName;
    this.listenerClass = listenerClass;
  }

  public static <L> Topic<L> create(String displayName, Class<L> listenerClass) { return new Topic<>(displayName, listenerClass); }

  public String getDisplayName() { return displayName; }

  public Class<L> getListenerClass() { return listenerClass; }

  @Override public boolean equals(Object o) { return o instanceof Topic<?> t && t.listenerClass == listenerClass; }

  @Override public int hashCode() { return listenerClass.hashCode(); }

  @Override public String toString() { return displayName; }
}
