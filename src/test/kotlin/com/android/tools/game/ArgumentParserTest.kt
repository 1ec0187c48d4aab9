/*
 * Checks ArgumentParser.parse on raw argument arrays whose first element is the process name.
 */
package com.android.tools.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ArgumentParserTest {
  @Test
  fun `each flag takes the next argument verbatim and a repeated flag keeps its last value`() {
    // --mode takes the first --port as its value, the second --port takes 1, and the last --port
    // replaces that with 2.
    val p = ArgumentParser().parse(arrayOf("game-tools", "--mode", "--port", "--port", "1", "--app-window", "LOGCAT", "--android-sdk", "/sdk", "--port", "2"))
    assertEquals(listOf("--port", "2", "LOGCAT", "/sdk"), listOf(p.mode, p.port, p.appWindow, p.sdkPath))
  }

  @Test
  fun `another process name is rejected`() {
    val e = assertThrows(IllegalArgumentException::class.java) { ArgumentParser().parse(arrayOf("studio", "--mode", "APP")) }
    assertEquals("Invalid process name studio.", e.message)
  }
}
