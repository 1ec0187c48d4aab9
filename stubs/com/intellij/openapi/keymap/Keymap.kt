// Stand-in for the host IDE's keymaps: action ids with their keyboard shortcuts.
package com.intellij.openapi.keymap

class Keymap(val name: String, shortcuts: Map<String, List<String>>) {
  private val shortcuts = shortcuts.mapValues { it.value.toMutableList() }.toMutableMap()
  @Synchronized fun getShortcuts(actionId: String): List<String> = shortcuts[actionId].orEmpty().toList()
  @Synchronized fun removeAllActionShortcuts(actionId: String) { shortcuts.remove(actionId) }
}

class KeymapManager private constructor() {
  /**
   * A fixed keymap with two shortcuts, not the user's selected keymap.
   */
  val activeKeymap = Keymap("Default", mapOf("GotoAction" to listOf("ctrl shift A"), "ShowSettings" to listOf("ctrl alt S")))

  companion object {
    private val instance = KeymapManager()
    @JvmStatic fun getInstance(): KeymapManager = instance
  }
}
