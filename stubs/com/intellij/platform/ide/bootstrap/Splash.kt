// Stand-in for the host IDE's splash screen: a headless host shows none.
package com.intellij.platform.ide.bootstrap

fun hideSplash() {}
