// Stand-in for the host IDE's module: only what this plug-in calls.
package com.intellij.openapi.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;

public interface Module extends UserDataHolder, Disposable {
  String getName();

  Project getProject();

  boolean isDisposed();
}
