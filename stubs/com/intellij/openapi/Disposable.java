// Stand-in for the host IDE's disposable API: only what this plug-in calls.
package com.intellij.openapi;

public interface Disposable {
  default void dispose() {}
}
