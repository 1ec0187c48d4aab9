// Stand-in for the host IDE's "reveal in file manager": a headless host prints the file.
package com.intellij.ide.actions

import java.io.File

object RevealFileAction {
  @JvmStatic fun openFile(file: File) = println("[reveal] ${file.absolutePath}")
}
