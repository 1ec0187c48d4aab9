// Stand-in for the host IDE's module-based run configuration: name, module, options, before-run tasks.
package com.intellij.execution.configurations;

import com.intellij.execution.BeforeRunTask;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.jdom.Element;

public abstract class ModuleBasedConfiguration<M extends RunConfigurationModule, O extends ModuleBasedConfigurationOptions> implements RunConfiguration {
  private final M myModule;
  private final ConfigurationFactory myFactory;
  private final O myOptions;
  private String myName;
  private List<BeforeRunTask<?>> myBeforeRunTasks = new ArrayList<>();

  @SuppressWarnings("unchecked")
  public ModuleBasedConfiguration(String name, M configurationModule, ConfigurationFactory factory) {
    myName = name;
    myModule = configurationModule;
    myFactory = factory;
    Class<?> optionsClass = factory.getOptionsClass();
    try {
      myOptions = (O) (optionsClass != null ? optionsClass : ModuleBasedConfigurationOptions.class).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  public M getConfigurationModule() { return myModule; }

  public Module getModule() { return myModule.getModule(); }

  public void setModule(Module module) { myModule.setModule(module); }

  public Collection<Module> getValidModules() { return Arrays.asList(ModuleManager.getInstance(getProject()).getModules()); }

  protected O getOptions() { return myOptions; }

  public O getState() { return myOptions; }

  @Override public Project getProject() { return myModule.getProject(); }

  @Override public ConfigurationFactory getFactory() { return myFactory; }

  @Override public String getName() { return myName; }

  @Override public void setName(String name) { myName = name; }

  /**
   * Null here; in the platform a run configuration must supply a settings editor.
   */
  @Override public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() { return null; }

  @Override public List<BeforeRunTask<?>> getBeforeRunTasks() { return myBeforeRunTasks; }

  @Override public void setBeforeRunTasks(List<BeforeRunTask<?>> tasks) { myBeforeRunTasks = new ArrayList<>(tasks); }

  /**
   * Only the module name is stored and read; option values are not, unlike the platform, which
   * serializes the options state too.
   */
  @Override public void readExternal(Element element) {
    String module = element.getAttributeValue("module");
    if (module != null) setModule(ModuleManager.getInstance(getProject()).findModuleByName(module));
  }

  @Override public void writeExternal(Element element) {
    Module module = getModule();
    if (module != null) element.setAttribute("module", module.getName());
  }
}
