// Stand-in for the host IDE's modification tracker: only what this plug-in calls.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
