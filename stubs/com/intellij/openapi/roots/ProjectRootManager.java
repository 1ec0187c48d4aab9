// Stand-in for the host IDE's project root manager: the project SDK.
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;

public class ProjectRootManager {
  private volatile Sdk projectSdk;

  public ProjectRootManager(Project project) {}

  public static ProjectRootManager getInstance(Project project) { return project.getService(ProjectRootManager.class); }

  public Sdk getProjectSdk() { return projectSdk; }
  public void setProjectSdk(Sdk sdk) { projectSdk = sdk; }
}
