// Stand-in for the host IDE's project: only what this plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBus;

public interface Project extends ComponentManager, UserDataHolder, Disposable {
  String getName();

  String getBasePath();

  VirtualFile getBaseDir();

  MessageBus getMessageBus();

  boolean isDisposed();

  boolean isDefault();
}
