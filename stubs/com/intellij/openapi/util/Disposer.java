// Stand-in for the host IDE's disposer tree: only what this plug-in calls.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import java.util.*;

public final class Disposer {
  private static final Map<Disposable, List<Disposable>> KIDS = new IdentityHashMap<>();
  private static final Map<Disposable, Disposable> PARENT = new IdentityHashMap<>();

  /**
   * A parent that was already disposed takes new children silently here, unlike the platform,
   * which throws.
   */
  public static void register(Disposable parent, Disposable child) {
    synchronized (KIDS) {
      KIDS.computeIfAbsent(parent, k -> new ArrayList<>()).add(child);
      PARENT.put(child, parent);
    }
  }

  public static void dispose(Disposable d) {
    List<Disposable> kids;
    synchronized (KIDS) {
      kids = KIDS.remove(d);
      Disposable p = PARENT.remove(d);
      if (p != null && KIDS.containsKey(p)) KIDS.get(p).remove(d);
    }
    if (kids != null) for (int i = kids.size() - 1; i >= 0; i--) dispose(kids.get(i));
    d.dispose();
  }

  public static Disposable newDisposable() {
    return new Disposable() {};
  }
}
