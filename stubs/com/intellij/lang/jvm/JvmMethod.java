// Stand-in for the host IDE's JVM method.
package com.intellij.lang.jvm;

public interface JvmMethod extends JvmModifiersOwner {}
