// Stand-in for the host IDE's logger: writes to System.err and to idea.log in the log folder.
package com.intellij.openapi.diagnostic;

public class Logger {
  private final String category;

  protected Logger(String category) { this.category = category; }

  public static Logger getInstance(Class<?> cl) { return new Logger("#" + cl.getName()); }

  public static Logger getInstance(String category) { return new Logger(category); }

  /**
   * Debug output turns on only through the idea.log.debug system property, read on each call, not
   * through the IDE's log configuration.
   */
  public boolean isDebugEnabled() { return Boolean.getBoolean("idea.log.debug"); }

  public void debug(String message) { if (isDebugEnabled()) log("DEBUG", message, null); }

  public void info(String message) { log("INFO", message, null); }

  public void warn(String message) { log("WARN", message, null); }

  public void warn(String message, Throwable t) { log("WARN", message, t); }

  public void error(String message) { log("ERROR", message, null); }

  public void error(String message, Throwable t) { log("ERROR", message, t); }

  public void error(Throwable t) { log("ERROR", String.valueOf(t), t); }

  private void log(String level, String message, Throwable t) {
    synchronized (System.err) {
      System.err.println(level + " - " + category + " - " + message);
      if (t != null) t.printStackTrace();
    }
    synchronized (Logger.class) {
      try (java.io.PrintStream log = new java.io.PrintStream(new java.io.FileOutputStream(new java.io.File(com.intellij.openapi.application.PathManager.getLogPath(), "idea.log"), true))) {
        log.println(level + " - " + category + " - " + message);
        if (t != null) t.printStackTrace(log);
      } catch (java.io.IOException ignored) {
      }
    }
  }
}
