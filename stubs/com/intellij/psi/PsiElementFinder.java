// Stand-in for the host IDE's class finder extension: only what this plug-in calls.
package com.intellij.psi;

public abstract class PsiElementFinder {}
