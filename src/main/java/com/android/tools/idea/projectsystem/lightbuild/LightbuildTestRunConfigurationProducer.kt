/*
 * Turns the PSI element at the caret, when it sits in a Lightbuild unit-test source set, into a
 * Lightbuild test run configuration, and recognises saved configurations that match such a
 * context. setupConfigurationFromContext rejects other project systems, non-test modules and
 * platform infos other than JVM test suites or Android host tests. It then picks method, class or
 * whole-module scope from the enclosing function or class. isConfigurationFromContext runs that
 * same setup on a fresh template and compares the result, so creating and matching configurations
 * follow one rule.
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
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.base.facet.KotlinFacetUtils
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.JvmPlatformInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo

class LightbuildTestRunConfigurationProducer: LazyRunConfigurationProducer<LightbuildTestRunConfiguration>() {
    override fun getConfigurationFactory(): ConfigurationFactory {
        // Index 0 is the one factory that LightbuildTestRunConfigurationType returns.
        return ConfigurationTypeUtil.findConfigurationType(LightbuildTestRunConfigurationType::class.java).configurationFactories[0]
    }

    override fun setupConfigurationFromContext(
        configuration: LightbuildTestRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement?>,
    ): Boolean {
        val project = context.project ?: return false
        // For any other project system this producer offers nothing.
        if (ProjectSystemUtil.getProjectSystem(project) !is LightbuildProjectSystem) return false
        val element = context.psiLocation ?: return false

        val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return false

        if (!KotlinFacetUtils.isTestModule(module)) return false

        configuration.module = module

        // This cast cannot fail, because the project system type was checked above.
        val projectSystem = ProjectSystemUtil.getProjectSystem(project) as LightbuildProjectSystem
        // Modules whose info is not a SourceSetModuleInfo give no configuration.
        val moduleInfo = projectSystem.getModuleInfo(module) as? SourceSetModuleInfo ?: return false


        val platformInfo = moduleInfo.platformInfo
        // Only unit tests (JVM test suites and Android host tests) are supported
        if (platformInfo !is JvmPlatformInfo.JvmTestSuiteInfo && platformInfo !is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo) return false

        // Java methods are tried before Kotlin functions; passing false lets the element itself
        // match when it is already a method or function.
        val method = PsiTreeUtil.getParentOfType(element, PsiMethod::class.java, false) ?: PsiTreeUtil.getParentOfType(element, KtNamedFunction::class.java, false)
        val clazz = PsiTreeUtil.getParentOfType(element, PsiClass::class.java, false) ?: PsiTreeUtil.getParentOfType(element, KtClass::class.java, false)
        // Method scope wins over class scope: a caret inside FooTest.testBar gives METHOD scope
        // with class FooTest and method testBar.
        if (method != null) {
            val functionName = (method as? KtNamedFunction)?.name ?: (method as? PsiMethod)?.name
            val className = (clazz as? KtClass)?.fqName?.asString() ?: (clazz as? PsiClass)?.qualifiedName
            // A function with no enclosing class, such as a top-level Kotlin function, has no
            // class name and gets no configuration.
            if (className == null || functionName == null) return false
            configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.METHOD
            configuration.options.className = className
            configuration.options.methodName = functionName
            // For example, "Lightbuild test com.example.FooTest.testBar".
            configuration.name = "Lightbuild test $className.$functionName"
        }
        else if (clazz != null) {
            val className = (clazz as? KtClass)?.fqName?.asString() ?: (clazz as? PsiClass)?.qualifiedName
            if (className == null ) return false
            configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.CLASS
            configuration.options.className = className
            configuration.name = "Lightbuild tests in $className"
        }
        else if (element is PsiDirectory) {
            // A directory and any other element outside a class both take module-wide scope, and
            // neither branch sets className or methodName.
            configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.ALL_IN_PACKAGE
            configuration.name = "Lightbuild tests in ${module.name}"
        }
        else {
            configuration.options.scope = LightbuildTestRunConfigurationOptions.TestScope.ALL_IN_PACKAGE
            configuration.name = "Lightbuild tests in ${module.name}"
        }

        return true
    }

    override fun isConfigurationFromContext(configuration: LightbuildTestRunConfiguration, context: ConfigurationContext): Boolean {
        val element = context.psiLocation ?: return false
        val module = ModuleUtilCore.findModuleForPsiElement(element) ?: return false

        // An existing configuration matches when it has this module and the scope, class and method
        // that this context would give.
        val fromContext = getConfigurationFactory().createTemplateConfiguration(context.project) as LightbuildTestRunConfiguration
        // The module is compared first, so setup runs on the template only when the modules agree;
        // a context that setup rejects never matches.
        return configuration.configurationModule.module == module && setupConfigurationFromContext(fromContext, context, Ref(element)) &&
            fromContext.options.selectsSameTestsAs(configuration.options)
    }

    /**
     * Returning true means this producer's configuration is preferred whenever it is compared with
     * another one for the same context.
     */
    override fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean {
        return true
    }
}
