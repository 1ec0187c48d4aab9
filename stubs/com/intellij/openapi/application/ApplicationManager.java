// Stand-in for the host IDE's application holder: only what this plug-in calls.
package com.intellij.openapi.application;

public class ApplicationManager {
  private static volatile Application app;

  public static Application getApplication() {
    if (app == null) {
      synchronized (ApplicationManager.class) {
        if (app == null) app = new ApplicationImpl();
      }
    }
    return app;
  }
}
