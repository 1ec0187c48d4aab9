// Stand-in for the host IDE's browser launcher: a headless host prints the address it would open.
package com.intellij.ide

object BrowserUtil {
  @JvmStatic fun browse(url: String) = println("[browser] $url")
}
