/*
 * Holds the persisted test settings. The scope is stored as the string scopeName and converted to
 * and from the TestScope enum by the scope property.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.intellij.execution.configurations.ModuleBasedConfigurationOptions

class LightbuildTestRunConfigurationOptions : ModuleBasedConfigurationOptions() {
    var scopeName: String? by string("ALL_IN_PACKAGE")
    var packageName: String? by string()
    var className: String? by string()
    var methodName: String? by string()

    /**
     * The getter reads null as ALL_IN_PACKAGE. Any stored name that is not a TestScope constant
     * makes valueOf throw IllegalArgumentException.
     */
    var scope: TestScope
        get() = TestScope.valueOf(scopeName ?: "ALL_IN_PACKAGE")
        set(value) { scopeName = value.name }

    /** Whether [other] selects the same tests: the same scope, class and method. */
    fun selectsSameTestsAs(other: LightbuildTestRunConfigurationOptions): Boolean =
        scopeName == other.scopeName && className == other.className && methodName == other.methodName

    enum class TestScope {
        ALL_IN_PACKAGE, CLASS, METHOD
    }
}
