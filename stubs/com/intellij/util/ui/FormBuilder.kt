// Stand-in for the host IDE's form builder: a Swing panel with labeled rows.
package com.intellij.util.ui

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class FormBuilder {
  val panel = JPanel(GridBagLayout())
  private var row = 0

  private fun add(c: JComponent, x: Int, width: Int, weight: Double) = panel.add(c, GridBagConstraints().apply {
    gridx = x; gridy = row; gridwidth = width; weightx = weight; fill = GridBagConstraints.HORIZONTAL
    anchor = GridBagConstraints.WEST; insets = Insets(2, 2, 2, 2)
  })

  fun addLabeledComponent(label: String, component: JComponent): FormBuilder {
    add(JLabel(label).apply { labelFor = component }, 0, 1, 0.0)
    add(component, 1, 1, 1.0)
    row++
    return this
  }

  fun addComponent(component: JComponent): FormBuilder {
    add(component, 0, 2, 1.0)
    row++
    return this
  }

  companion object {
    @JvmStatic fun createFormBuilder() = FormBuilder()
  }
}
