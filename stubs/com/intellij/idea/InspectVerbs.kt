// Stand-in for the host IDE's launcher: placeholder, being written.
package com.intellij.idea

import java.io.PrintStream

internal fun inspectVerb(args: List<String>, out: PrintStream): Int = TODO()
