/*
 * Adds an Android facet to a module entity when the sync info maps the module to a project type.
 * Otherwise it adds nothing. computeProjectType turns source-set modules with Android platform
 * info into a number. Holder modules, unknown modules and non-Android platforms yield null, which
 * skips the facet. The facet's XML disallows user configuration and records that type.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.platform.workspace.jps.entities.FacetEntity
import com.intellij.platform.workspace.jps.entities.FacetEntityTypeId
import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.ModuleId
import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.HolderModuleInfo
import org.lume.ide.api.model.schema.ModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.UnknownModuleInfo

/**
 * Adds Android facets to the modules in the workspace model, if needed.
 */
internal fun Context.populateAndroidFacet(moduleInfo: ModuleInfo, module: ModuleEntityBuilder) {
  // A null type returns early, so that module gets no facet.
  val projectType = moduleInfo.computeProjectType() ?: return
  // The facet goes into the shared Context storage with the same entity source as the other
  // entities.
  storage addEntity FacetEntity(
    moduleId = ModuleId(moduleInfo.name),
    name = "Android",
    typeId = FacetEntityTypeId("android"),
    entitySource = entitySource,
  ) {
    // Linking the facet to the builder attaches it to that module entity.
    this.module = module
    // trimMargin strips everything up to each '|'. For example, a library module produces
    // value="1".
    configurationXmlTag = """
          |<configuration>
          |  <option name="ALLOW_USER_CONFIGURATION" value="false" />
          |  <option name="PROJECT_TYPE" value="$projectType" />
          |</configuration>
        """.trimMargin()
  }
}

// Project type values written into the facet's PROJECT_TYPE option: 0 app, 1 library, 2 test.
fun ModuleInfo.computeProjectType(): Int? = when (this) {
  is SourceSetModuleInfo -> when (val platformInfo = platformInfo as? AndroidPlatformInfo) {
    is AndroidPlatformInfo.AppModuleInfo -> 0
    is AndroidPlatformInfo.LibraryModuleInfo -> 1
    is AndroidPlatformInfo.TestModuleInfo -> 2
    is AndroidPlatformInfo.AndroidTestSuiteInfo -> 1
    // The as? cast yields null for any platform info that is not Android, so non-Android source
    // sets get no type. Test suites share value 1 with libraries.
    null -> return null
  }
  is HolderModuleInfo -> null
  is UnknownModuleInfo -> null
}
