// Stand-in for the host IDE's run-configuration producer, registered as com.intellij.runConfigurationProducer.
package com.intellij.execution.actions;

import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;

public abstract class LazyRunConfigurationProducer<T extends RunConfiguration> {
  public abstract ConfigurationFactory getConfigurationFactory();

  public abstract boolean setupConfigurationFromContext(T configuration, ConfigurationContext context, Ref<PsiElement> sourceElement);

  public abstract boolean isConfigurationFromContext(T configuration, ConfigurationContext context);

  public boolean shouldReplace(ConfigurationFromContext self, ConfigurationFromContext other) { return false; }

  @SuppressWarnings("unchecked")
  public ConfigurationFromContext createConfigurationFromContext(ConfigurationContext context) {
    ConfigurationFactory factory = getConfigurationFactory();
    Project project = context.getProject();
    if (!factory.isApplicable(project)) return null;
    // Builds a fresh configuration from the factory, whereas the platform clones the project's
    // stored template for this factory.
    RunnerAndConfigurationSettings settings = new RunnerAndConfigurationSettings(factory.createTemplateConfiguration(project), factory);
    Ref<PsiElement> sourceElement = new Ref<>(context.getPsiLocation());
    if (!setupConfigurationFromContext((T) settings.getConfiguration(), context, sourceElement)) return null;
    return new ConfigurationFromContext(settings, sourceElement.get(), this);
  }
}
