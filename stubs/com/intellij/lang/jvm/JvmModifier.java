// Stand-in for the host IDE's JVM modifiers: the Java keyword of each, in capitals.
package com.intellij.lang.jvm;

public enum JvmModifier { STATIC, NATIVE }
