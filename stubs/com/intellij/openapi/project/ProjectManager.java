// Stand-in for the host IDE's project manager: only what this plug-in calls.
package com.intellij.openapi.project;

import com.intellij.openapi.project.ex.ProjectManagerEx;

public abstract class ProjectManager {
  public static ProjectManager getInstance() { return ProjectManagerEx.getInstanceEx(); }

  public abstract Project getDefaultProject();

  public abstract Project[] getOpenProjects();

  public abstract boolean closeAndDispose(Project project);
}
