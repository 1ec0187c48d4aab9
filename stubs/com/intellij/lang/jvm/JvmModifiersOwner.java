// Stand-in for the host IDE's JVM modifiers owner.
package com.intellij.lang.jvm;

public interface JvmModifiersOwner {
  boolean hasModifier(JvmModifier modifier);
}
