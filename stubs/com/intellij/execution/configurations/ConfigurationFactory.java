// Stand-in for the host IDE's run-configuration factory.
package com.intellij.execution.configurations;

import com.intellij.openapi.project.Project;

public abstract class ConfigurationFactory {
  private final ConfigurationType myType;

  protected ConfigurationFactory(ConfigurationType type) { myType = type; }

  public abstract RunConfiguration createTemplateConfiguration(Project project);

  public boolean isApplicable(Project project) { return true; }

  /**
   * This uses the type's id, whereas the platform's factory defaults to its own name.
   */
  public String getId() { return myType.getId(); }

  public Class<?> getOptionsClass() { return null; }

  public ConfigurationType getType() { return myType; }
}
