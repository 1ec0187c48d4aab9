// Stand-in for the host IDE's module manager: the project's modules as the workspace model sets them.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import java.util.Arrays;
import java.util.List;

public class ModuleManager {
  private volatile Module[] modules = new Module[0];

  public static ModuleManager getInstance(Project project) { return project.getService(ModuleManager.class); }

  public Module[] getModules() { return modules.clone(); }

  public Module findModuleByName(String name) {
    for (Module m : modules) if (m.getName().equals(name)) return m;
    return null;
  }

  public void setModules(List<Module> newModules) {
    Module[] old = modules;
    modules = newModules.toArray(new Module[0]);
    for (Module m : old) if (!newModules.contains(m)) Disposer.dispose(m);
  }
}
