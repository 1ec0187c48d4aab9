// Stand-in for the host IDE's module chooser.
package com.intellij.application.options

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox

class ModulesComboBox : JComboBox<Module>() {
  fun fillModules(project: Project) {
    model = DefaultComboBoxModel(ModuleManager.getInstance(project).getModules().sortedBy { it.getName() }.toTypedArray())
  }

  var selectedModule: Module?
    get() = selectedItem as Module?
    set(value) {
      if (value != null && (0 until itemCount).none { getItemAt(it) == value }) addItem(value)
      selectedItem = value
    }
}
