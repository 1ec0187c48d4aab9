/*
 * Builds Lightbuild Android instrumented-test run configurations from the element under the caret
 * or selection. setupConfigurationFromContext runs a chain of checks: the project uses
 * LightbuildProjectSystem, the element belongs to a module, and that module is a source-set module
 * with device-test platform info. It then picks METHOD, CLASS or ALL_IN_PACKAGE scope from the
 * nearest enclosing function and class. isConfigurationFromContext reruns that same setup on a
 * fresh template and compares the results, so any change to setup also changes which saved
 * configurations match.
 */
package com.android.tools.idea.projectsystem.lightbuild

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationTypeUtil
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo

class LightbuildAndroidTestRunConfigurationProducer :
  LazyRunConfigurationProducer<LightbuildAndroidTestRunConfiguration>() {
  override fun getConfigurationFactory(): ConfigurationFactory {
    // Index 0 is used; the registered type returns a one-element factory array, so this is its
    // only factory.
    return ConfigurationTypeUtil.findConfigurationType(
      LightbuildAndroidTestRunConfigurationType::class.java
    ).configurationFactories[0]
  }

  override fun setupConfigurationFromContext(
    configuration: LightbuildAndroidTestRunConfiguration,
    context: ConfigurationContext,
    sourceElement: Ref<PsiElement>,
  ): Boolean {
    // Each early false tells the platform this producer offers nothing for the context, so other
    // producers can handle it.
    val project = context.project ?: return false
    val projectSystem = ProjectSystemUtil.getProjectSystem(project)
    val lightbuildProjectSystem = projectSystem as? LightbuildProjectSystem ?: return false
    val element = context.psiLocation ?: return false
    val module = ModuleUtilCore.findModuleForPsiElement(element)
    if (module == null) {
      return false
    }

    // Restrict to source-set modules
    val moduleInfo = lightbuildProjectSystem.getModuleInfo(module) as? SourceSetModuleInfo
    if (moduleInfo == null) {
      return false
    }

    // Check if it's an instrumented test module
    val isInstrumentedTest =
      moduleInfo.platformInfo is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo
    if (!isInstrumentedTest) {
      return false
    }

    configuration.module = module

    // Identify the test class and method
    val test =
      PsiTreeUtil.getParentOfType(element, PsiMethod::class.java, false)
        ?: PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java, false)
    val clazz =
      PsiTreeUtil.getParentOfType(element, PsiClass::class.java, false)
        ?: PsiTreeUtil.getParentOfType(element, KtClass::class.java, false)

    // A method wins over its class. For example, a caret inside testFoo of com.x.FooTest gives
    // METHOD scope, className com.x.FooTest and the name "Lightbuild Android test
    // com.x.FooTest.testFoo".
    if (test != null) {
      val psiMethodName = (test as? KtNamedFunction)?.name ?: (test as? PsiMethod)?.name
      val fqClassName =
        (clazz as? KtClass)?.fqName?.asString() ?: (clazz as? PsiClass)?.qualifiedName
      // A Kotlin top-level function has no enclosing class, so fqClassName is null. No
      // configuration is produced, and the code does not fall back to class or package scope.
      if (fqClassName == null || psiMethodName == null) {
        return false
      }
      configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.METHOD
      configuration.options.className = fqClassName
      configuration.options.methodName = psiMethodName
      configuration.name = "Lightbuild Android test $fqClassName.$psiMethodName"
    } else if (clazz != null) {
      val fqClassName =
        (clazz as? KtClass)?.fqName?.asString() ?: (clazz as? PsiClass)?.qualifiedName
      if (fqClassName == null) {
        return false
      }
      configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.CLASS
      configuration.options.className = fqClassName
      configuration.name = "Lightbuild Android tests in $fqClassName"
    } else {
      // Used when there is no enclosing function or class, such as a directory. className and
      // methodName are not assigned here.
      configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.ALL_IN_PACKAGE
      configuration.name = "Lightbuild Android tests in ${module.name}"
    }
    return true
  }

  override fun isConfigurationFromContext(
    configuration: LightbuildAndroidTestRunConfiguration,
    context: ConfigurationContext,
  ): Boolean {
    val element = context.psiLocation ?: return false
    val module = ModuleUtilCore.findModuleForPsiElement(element)
    if (module == null) {
      return false
    }
    // An existing configuration matches when it has this module and the scope, class and method
    // that this context would give.
    val fromContext = getConfigurationFactory().createTemplateConfiguration(context.project) as LightbuildAndroidTestRunConfiguration
    // The module check runs first and short-circuits. The full setup also rejects modules that are
    // not device-test modules.
    return configuration.configurationModule.module == module && setupConfigurationFromContext(fromContext, context, Ref(element)) &&
      fromContext.options.selectsSameTestsAs(configuration.options)
  }

  override fun shouldReplace(
    self: ConfigurationFromContext,
    other: ConfigurationFromContext,
  ): Boolean {
    // Always replace other configurations
    return true
  }
}
