// Stand-in for the host IDE's icon set: named blank icons.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Icons here paint nothing and only report a 16×16 size and their name, unlike the platform's
 * image icons.
 */
private class NamedIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun toString() = name
}

object AllIcons {
  object Actions {
    @JvmField val Execute: Icon = NamedIcon("Actions.Execute")
    @JvmField val IntentionBulb: Icon = NamedIcon("Actions.IntentionBulb")
  }
}
