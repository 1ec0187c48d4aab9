// Stand-in for the host IDE's extension point: extensions come from META-INF/plugin.xml on the class path.
package com.intellij.openapi.extensions;

import java.util.List;

public class ExtensionPointName<T> {
  private final String name;

  public ExtensionPointName(String name) { this.name = name; }

  public static <T> ExtensionPointName<T> create(String name) { return new ExtensionPointName<>(name); }

  public String getName() { return name; }

  public List<T> getExtensionList() { return PluginDescriptors.INSTANCE.extensions(name); }
}
