// Stand-in for the host IDE's progress indicator: only what this plug-in calls.
package com.intellij.openapi.progress;

public interface ProgressIndicator {
  String getText();

  void setText(String text);

  double getFraction();

  void setFraction(double fraction);

  boolean isCanceled();

  void cancel();

  void checkCanceled();
}
