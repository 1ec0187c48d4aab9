// Stand-in for the host IDE's run configuration: a named, editable, stored run profile.
package com.intellij.execution.configurations;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import java.util.List;
import org.jdom.Element;

public interface RunConfiguration extends RunProfile {
  Project getProject();

  ConfigurationFactory getFactory();

  void setName(String name);

  SettingsEditor<? extends RunConfiguration> getConfigurationEditor();

  List<BeforeRunTask<?>> getBeforeRunTasks();

  void setBeforeRunTasks(List<BeforeRunTask<?>> tasks);

  void readExternal(Element element);

  void writeExternal(Element element);
}
