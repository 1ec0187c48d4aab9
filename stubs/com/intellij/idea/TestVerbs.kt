// Stand-in for the host IDE's launcher: placeholder, being written.
package com.intellij.idea

import java.io.PrintStream

internal fun testVerb(args: List<String>, out: PrintStream): Int = TODO()
