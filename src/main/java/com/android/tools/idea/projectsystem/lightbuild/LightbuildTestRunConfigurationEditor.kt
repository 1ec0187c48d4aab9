/*
 * Builds the Swing form for a Lightbuild test configuration: a module picker plus a three-way test
 * scope, each scope with its own text field. resetEditorFrom copies module, scope and names from
 * the configuration into the widgets. applyEditorTo writes them back. updateEnabledFields runs
 * after every radio click and after each reset, so the editable fields always match the chosen
 * scope. The ButtonGroup keeps the three radios mutually exclusive.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.application.options.ModulesComboBox
import com.intellij.execution.configurations.ModuleBasedConfiguration
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JPanel

class LightbuildTestRunConfigurationEditor(project: Project) : SettingsEditor<LightbuildRunConfiguration>() {
    private val moduleComboBox = ModulesComboBox()
    /**
     * Selected from the start, so a new form begins at package scope.
     */
    private val allInPackageRadio = JBRadioButton("All in package", true)
    private val classRadio = JBRadioButton("Class")
    private val methodRadio = JBRadioButton("Method")

    private val packageNameField = JBTextField()
    private val classNameField = JBTextField()
    private val methodNameField = JBTextField()

    private val panel: JPanel

    init {
        moduleComboBox.fillModules(project)

        val group = ButtonGroup()
        group.add(allInPackageRadio)
        group.add(classRadio)
        group.add(methodRadio)

        // Each radio click reruns updateEnabledFields, so the enabled fields follow the selection.
        allInPackageRadio.addActionListener { updateEnabledFields() }
        classRadio.addActionListener { updateEnabledFields() }
        methodRadio.addActionListener { updateEnabledFields() }

        // The "Test:" row has an empty label and serves only as a heading above the radio buttons.
        panel = FormBuilder.createFormBuilder()
            .addLabeledComponent("Module:", moduleComboBox)
            .addLabeledComponent("Test:", JBLabel(""))
            .addComponent(allInPackageRadio)
            .addLabeledComponent("  Package:", packageNameField)
            .addComponent(classRadio)
            .addLabeledComponent("  Class:", classNameField)
            .addComponent(methodRadio)
            .addLabeledComponent("  Method:", methodNameField)
            .panel

        updateEnabledFields()
    }

    private fun updateEnabledFields() {
        packageNameField.isEnabled = allInPackageRadio.isSelected
        // The class field stays enabled in method scope as well as class scope.
        classNameField.isEnabled = classRadio.isSelected || methodRadio.isSelected
        methodNameField.isEnabled = methodRadio.isSelected
    }

    override fun resetEditorFrom(s: LightbuildRunConfiguration) {
        // For a configuration that is not module-based, the combo box is set to no module.
        val moduleBased = s as? ModuleBasedConfiguration<*, *>
        moduleComboBox.selectedModule = moduleBased?.configurationModule?.module

        when (s.options.scope) {
            LightbuildTestRunConfigurationOptions.TestScope.ALL_IN_PACKAGE -> allInPackageRadio.isSelected = true
            LightbuildTestRunConfigurationOptions.TestScope.CLASS -> classRadio.isSelected = true
            LightbuildTestRunConfigurationOptions.TestScope.METHOD -> methodRadio.isSelected = true
        }

        // A null stored name is shown as an empty field.
        packageNameField.text = s.options.packageName ?: ""
        classNameField.text = s.options.className ?: ""
        methodNameField.text = s.options.methodName ?: ""
        // Setting isSelected from code fires no action event, so the listeners do not run. This
        // call refreshes the enabled fields explicitly.
        updateEnabledFields()
    }

    override fun applyEditorTo(s: LightbuildRunConfiguration) {
        (s as? ModuleBasedConfiguration<*, *>)?.setModule(moduleComboBox.selectedModule)

        // ALL_IN_PACKAGE is written as the fallback when no radio is selected.
        s.options.scope = when {
            allInPackageRadio.isSelected -> LightbuildTestRunConfigurationOptions.TestScope.ALL_IN_PACKAGE
            classRadio.isSelected -> LightbuildTestRunConfigurationOptions.TestScope.CLASS
            methodRadio.isSelected -> LightbuildTestRunConfigurationOptions.TestScope.METHOD
            else -> LightbuildTestRunConfigurationOptions.TestScope.ALL_IN_PACKAGE
        }

        // All three names are written whatever the scope, so text in disabled fields is kept.
        // Empty fields are stored as empty strings, not null.
        s.options.packageName = packageNameField.text
        s.options.className = classNameField.text
        s.options.methodName = methodNameField.text
    }

    override fun createEditor(): JComponent = panel
}
