// Stand-in for the host IDE's JSON-schema provider factory; the host looks them up as registered extensions.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.extensions.PluginDescriptors;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.ArrayList;
import java.util.List;

public interface JsonSchemaProviderFactory {
  List<JsonSchemaFileProvider> getProviders(Project project);

  static List<JsonSchemaFileProvider> providersFor(Project project, VirtualFile file) {
    List<JsonSchemaFileProvider> result = new ArrayList<>();
    for (Object f : PluginDescriptors.INSTANCE.extensions("JavaScript.JsonSchema.ProviderFactory")) {
      for (JsonSchemaFileProvider p : ((JsonSchemaProviderFactory) f).getProviders(project)) if (p.isAvailable(file)) result.add(p);
    }
    return result;
  }
}
