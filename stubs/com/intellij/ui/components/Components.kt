// Stand-in for the host IDE's Swing components.
package com.intellij.ui.components

import javax.swing.JLabel
import javax.swing.JRadioButton
import javax.swing.JTextField

open class JBLabel(text: String) : JLabel(text)
open class JBRadioButton @JvmOverloads constructor(text: String, selected: Boolean = false) : JRadioButton(text, selected)
open class JBTextField : JTextField()
