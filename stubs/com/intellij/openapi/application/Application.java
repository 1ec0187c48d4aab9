// Stand-in for the host IDE's application: only what this plug-in calls.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;
import java.util.concurrent.Future;

public interface Application extends ComponentManager {
  void invokeLater(Runnable runnable);

  void invokeAndWait(Runnable runnable);

  Future<?> executeOnPooledThread(Runnable runnable);

  void runReadAction(Runnable action);

  <T> T runReadAction(Computable<T> computation);

  void runWriteAction(Runnable action);

  <T> T runWriteAction(Computable<T> computation);

  boolean isDispatchThread();

  MessageBus getMessageBus();

  boolean isUnitTestMode();

  boolean isHeadlessEnvironment();
}
