// Stand-in for the host IDE's plain progress indicator.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
  private volatile String text;
  private volatile double fraction;
  private volatile boolean canceled;

  @Override public String getText() { return text; }

  @Override public void setText(String text) { this.text = text; }

  @Override public double getFraction() { return fraction; }

  @Override public void setFraction(double fraction) { this.fraction = fraction; }

  @Override public boolean isCanceled() { return canceled; }

  @Override public void cancel() { canceled = true; }

  @Override public void checkCanceled() { if (canceled) throw new ProcessCanceledException(); }
}
