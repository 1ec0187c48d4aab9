/*
 * Adds content roots and their source roots to a module entity builder, based on what kind of
 * module the ModuleInfo describes. Holder modules get a bare content root at their root.
 * Source-set modules are routed by their platform info to an Android or a JVM helper. Unknown
 * modules, and source sets without platform info, get nothing. Every helper appends to
 * module.contentRoots and picks the root type names from an isTestModule flag, which only the test
 * variants set to true.
 */
package com.android.tools.idea.projectsystem.lightbuild.sync

import com.intellij.java.workspace.entities.createJavaResourceRootPropertiesEntity
import com.intellij.java.workspace.entities.createJavaSourceRootPropertiesEntity
import com.intellij.java.workspace.entities.javaResourceRoots
import com.intellij.java.workspace.entities.javaSourceRoots
import com.intellij.platform.workspace.jps.entities.ModuleEntityBuilder
import com.intellij.platform.workspace.jps.entities.SourceRootTypeId
import com.intellij.platform.workspace.jps.entities.createContentRootEntity
import com.intellij.platform.workspace.jps.entities.createSourceRootEntity

import java.io.File
import java.util.Collections

import org.lume.ide.api.model.schema.AndroidPlatformInfo
import org.lume.ide.api.model.schema.AndroidSources
import org.lume.ide.api.model.schema.HolderModuleInfo
import org.lume.ide.api.model.schema.JavaSources
import org.lume.ide.api.model.schema.JvmPlatformInfo
import org.lume.ide.api.model.schema.ModuleInfo
import org.lume.ide.api.model.schema.SourceSetModuleInfo
import org.lume.ide.api.model.schema.UnknownModuleInfo

/**
 * Results are visible only through the mutated builder; nothing is returned.
 */
internal fun Context.populateSources(moduleInfo: ModuleInfo, module: ModuleEntityBuilder)  {
  when(moduleInfo) {
    is HolderModuleInfo -> {
      val moduleRoot = createVirtualFileUrl(moduleInfo.root, File(""))
      module.contentRoots += createContentRootEntity(moduleRoot, Collections.emptyList(), entitySource)
    }
    is SourceSetModuleInfo -> {
      // A source set with null platformInfo returns here, so its module ends up with no content
      // roots.
      val platformInfo = moduleInfo.platformInfo ?: return
      when(platformInfo) {
        is AndroidPlatformInfo -> populateSourcesForAndroidPlatform(platformInfo, moduleInfo, module)
        is JvmPlatformInfo -> populateSourcesForJvmPlatform(platformInfo, moduleInfo, module)
      }
    }
    is UnknownModuleInfo -> {}
  }
}

/**
 * App modules build their content root from platformInfo.root rather than moduleInfo.root, and
 * register only one root: a Java resource root from that root plus File("res"). No Java or Kotlin
 * source roots are added for apps. Library modules pass isTestModule as false by default, while
 * test, device-test and host-test modules pass true.
 */
private fun Context.populateSourcesForAndroidPlatform(platformInfo: AndroidPlatformInfo,
                                                      moduleInfo: ModuleInfo,
                                                      module: ModuleEntityBuilder) {
  when(platformInfo) {
    is AndroidPlatformInfo.AppModuleInfo -> {
      val contentRootUrl = createVirtualFileUrl(platformInfo.root, File(""))
      module.contentRoots += createContentRootEntity(contentRootUrl, Collections.emptyList(), entitySource).apply {
        // sourceRoots
        this.sourceRoots += createSourceRootEntity(createVirtualFileUrl(platformInfo.root, File("res")),
                                                   SourceRootTypeId("java-resource"),this.entitySource) {
          // Every properties entity in this file is created with false and an empty string. Only
          // this app resource root is never test-typed.
          this.javaResourceRoots += createJavaResourceRootPropertiesEntity(false, "", this.entitySource)
        }
      }
    }
    is AndroidPlatformInfo.LibraryModuleInfo -> populateAndroidSources(platformInfo.sources, moduleInfo, module)
    is AndroidPlatformInfo.TestModuleInfo -> populateAndroidSources(platformInfo.sources, moduleInfo, module, true)
    is AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo -> populateAndroidSources(platformInfo.sources, moduleInfo, module, true)
    is AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo -> populateAndroidSources(platformInfo.sources, moduleInfo, module, true)
  }
}

/**
 * Creates one content root from moduleInfo.root and sources.folder, holding three source roots:
 * Java, Kotlin and res directories. With isTestModule true they are typed java-test, java-test and
 * java-test-resource. With false they are typed java-source, java-source and java-resource. Java
 * and Kotlin share a type and each get Java source properties, while res gets Java resource
 * properties.
 */
private fun Context.populateAndroidSources(sources: AndroidSources, moduleInfo: ModuleInfo, module: ModuleEntityBuilder, isTestModule: Boolean = false) {
  module.contentRoots += createContentRootEntity(createVirtualFileUrl(moduleInfo.root, sources.folder), Collections.emptyList(), entitySource).apply {
    this.sourceRoots += listOf(
      createSourceRootEntity(createVirtualFileUrl(moduleInfo.root, sources.javaDirectories),
                             SourceRootTypeId(if (isTestModule) "java-test" else "java-source"), this.entitySource) {
        this.javaSourceRoots += createJavaSourceRootPropertiesEntity(false, "", this.entitySource)
      },
      createSourceRootEntity(createVirtualFileUrl(moduleInfo.root, sources.kotlinDirectories),
                             SourceRootTypeId(if (isTestModule) "java-test" else "java-source"),this.entitySource) {
        this.javaSourceRoots += createJavaSourceRootPropertiesEntity(false, "", this.entitySource)
      },
      createSourceRootEntity(createVirtualFileUrl(moduleInfo.root, sources.resDirectories),
                             SourceRootTypeId(if (isTestModule) "java-test-resource" else "java-resource"),this.entitySource) {
        this.javaResourceRoots += createJavaResourceRootPropertiesEntity(false, "", this.entitySource)
      }
    )
  }
}
/**
 * App and library modules are treated as main sources. Only JvmTestSuiteInfo gets test-typed
 * roots.
 */
private fun Context.populateSourcesForJvmPlatform(platformInfo: JvmPlatformInfo, moduleInfo: ModuleInfo, module: ModuleEntityBuilder) {
  when(platformInfo) {
    is JvmPlatformInfo.AppModuleInfo -> populateJavaSources(platformInfo.sources, moduleInfo, module)
    is JvmPlatformInfo.LibraryModuleInfo -> populateJavaSources(platformInfo.sources, moduleInfo, module)
    is JvmPlatformInfo.JvmTestSuiteInfo -> populateJavaSources(platformInfo.sources, moduleInfo, module, true)
  }
}

/**
 * Adds two separate content roots: one from sourcesFolder holding the Java and Kotlin roots, and
 * one from resFolder holding the resource root. Unlike the Android path, no source or resource
 * properties entities are attached here.
 */
private fun Context.populateJavaSources(sources: JavaSources, moduleInfo: ModuleInfo, module: ModuleEntityBuilder, isTestModule: Boolean = false) {
  val contentRootUrl = createVirtualFileUrl(moduleInfo.root, sources.sourcesFolder)
  module.contentRoots += createContentRootEntity(contentRootUrl, Collections.emptyList(), entitySource).apply {
    // sourceRoots
    this.sourceRoots += listOf(
    createSourceRootEntity(createVirtualFileUrl(moduleInfo.root, sources.javaDirectories),
                           SourceRootTypeId(if (isTestModule) "java-test" else "java-source"), this.entitySource),
    createSourceRootEntity(createVirtualFileUrl(moduleInfo.root, sources.kotlinDirectories),
                           SourceRootTypeId(if (isTestModule) "java-test" else "java-source"), this.entitySource))
  }

  // The resource source root is built from the same resFolder as this content root, so it spans
  // the whole content root. With isTestModule true, its type is java-test-resource.
  val resContentUrl = createVirtualFileUrl(moduleInfo.root, sources.resFolder)
  module.contentRoots += createContentRootEntity(resContentUrl, Collections.emptyList(), entitySource).apply {
    // sourceRoot
    this.sourceRoots += createSourceRootEntity(createVirtualFileUrl(moduleInfo.root, sources.resFolder),
                                               SourceRootTypeId(if (isTestModule) "java-test-resource" else "java-resource"), this.entitySource)
  }
}
