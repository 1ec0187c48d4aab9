// Stand-in for the host IDE's settings editors: the host resets, applies and shows them.
package com.intellij.openapi.options

import javax.swing.JComponent

open class ConfigurationException(message: String?) : Exception(message)

abstract class SettingsEditor<Settings> {
  private var component: JComponent? = null

  protected abstract fun resetEditorFrom(s: Settings)
  @Throws(ConfigurationException::class) protected abstract fun applyEditorTo(s: Settings)
  protected abstract fun createEditor(): JComponent

  fun getComponent(): JComponent = component ?: createEditor().also { component = it }
  fun resetFrom(s: Settings) { getComponent(); resetEditorFrom(s) }
  @Throws(ConfigurationException::class) fun applyTo(s: Settings) { getComponent(); applyEditorTo(s) }
}
