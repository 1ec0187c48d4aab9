// Stand-in for the host IDE's dependency resolution for templates: no network, versions stay as given (minRev fills a missing or dynamic one).
package com.android.tools.idea.templates

import com.android.ide.common.gradle.Dependency
import com.android.tools.idea.gradle.repositories.RepositoryUrlManager

fun resolveDependency(repositoryUrlManager: RepositoryUrlManager, dependency: String, minRev: String?): Dependency {
  val parsed = Dependency.parse(dependency)
  return if (minRev != null && (parsed.version == null || parsed.version.endsWith("+"))) parsed.copy(version = minRev) else parsed
}
