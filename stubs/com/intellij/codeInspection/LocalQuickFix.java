// Stand-in for the host IDE's quick fix of an inspection problem.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
  default String getName() { return getFamilyName(); }

  String getFamilyName();

  void applyFix(Project project, ProblemDescriptor descriptor);
}
