// Stand-in for the host IDE's computable: only what this plug-in calls.
package com.intellij.openapi.util;

public interface Computable<T> {
  T compute();
}
