// Stand-in for the host IDE's Java properties of source and resource roots.
package com.intellij.java.workspace.entities

import com.intellij.platform.workspace.jps.entities.SourceRootEntityBuilder
import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity

data class JavaSourceRootPropertiesEntity(val generated: Boolean, val packagePrefix: String, override var entitySource: EntitySource) : WorkspaceEntity
data class JavaResourceRootPropertiesEntity(val generated: Boolean, val relativeOutputPath: String, override var entitySource: EntitySource) : WorkspaceEntity

fun createJavaSourceRootPropertiesEntity(generated: Boolean, packagePrefix: String, entitySource: EntitySource) =
  JavaSourceRootPropertiesEntity(generated, packagePrefix, entitySource)

fun createJavaResourceRootPropertiesEntity(generated: Boolean, relativeOutputPath: String, entitySource: EntitySource) =
  JavaResourceRootPropertiesEntity(generated, relativeOutputPath, entitySource)

/**
 * Both properties return the one properties list in this stub, whereas the IDE keeps source and
 * resource root properties in separate lists.
 */
val SourceRootEntityBuilder.javaSourceRoots: MutableList<WorkspaceEntity> get() = properties
val SourceRootEntityBuilder.javaResourceRoots: MutableList<WorkspaceEntity> get() = properties
