// Stand-in for the host IDE's project model entities (modules, roots, facets, libraries, dependencies) and their builders.
package com.intellij.platform.workspace.jps.entities

import com.intellij.platform.workspace.storage.EntitySource
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl

data class ModuleId(val name: String)
data class ModuleTypeId(val name: String)
data class FacetEntityTypeId(val name: String)
data class SourceRootTypeId(val name: String)
data class LibraryRootTypeId(val name: String)
data class SdkId(val name: String, val type: String)

interface LibraryTableId {
  data object ProjectLibraryTableId : LibraryTableId
}

data class LibraryId(val name: String, val tableId: LibraryTableId)

enum class DependencyScope { COMPILE, TEST, RUNTIME, PROVIDED }

interface ModuleDependencyItem
data class ModuleDependency(val module: ModuleId, val exported: Boolean, val scope: DependencyScope, val productionOnTest: Boolean) : ModuleDependencyItem
data class LibraryDependency(val library: LibraryId, val exported: Boolean, val scope: DependencyScope) : ModuleDependencyItem
data class SdkDependency(val sdk: SdkId) : ModuleDependencyItem
data object InheritedSdkDependency : ModuleDependencyItem
data object ModuleSourceDependency : ModuleDependencyItem

class ModuleEntity(val name: String, dependencies: List<ModuleDependencyItem>, override var entitySource: EntitySource) : WorkspaceEntity {
  var type: ModuleTypeId? = null
  var dependencies: MutableList<ModuleDependencyItem> = dependencies.toMutableList()
  val contentRoots: MutableList<ContentRootEntity> = mutableListOf()
  val facets: MutableList<FacetEntity> = mutableListOf()
  val symbolicId: ModuleId get() = ModuleId(name)
  override val children: List<WorkspaceEntity> get() = contentRoots + facets
  override fun toString() = "ModuleEntity($name, type=${type?.name})"
}
/**
 * Here an entity and its builder are the same mutable object, so a change made through one storage
 * shows in every snapshot holding that entity; the platform's entities are immutable and change
 * only through a builder in a mutable storage.
 */
typealias ModuleEntityBuilder = ModuleEntity

fun ModuleEntity(name: String, dependencies: List<ModuleDependencyItem>, entitySource: EntitySource, init: ModuleEntityBuilder.() -> Unit): ModuleEntityBuilder =
  ModuleEntity(name, dependencies, entitySource).apply(init)

class ContentRootEntity(val url: VirtualFileUrl, val excludedPatterns: List<String>, override var entitySource: EntitySource) : WorkspaceEntity {
  val sourceRoots: MutableList<SourceRootEntity> = mutableListOf()
  override val children: List<WorkspaceEntity> get() = sourceRoots
  override fun toString() = "ContentRootEntity($url)"
}
typealias ContentRootEntityBuilder = ContentRootEntity

fun createContentRootEntity(url: VirtualFileUrl, excludedPatterns: List<String>, entitySource: EntitySource, init: ContentRootEntityBuilder.() -> Unit = {}): ContentRootEntityBuilder =
  ContentRootEntity(url, excludedPatterns, entitySource).apply(init)

class SourceRootEntity(val url: VirtualFileUrl, val rootTypeId: SourceRootTypeId, override var entitySource: EntitySource) : WorkspaceEntity {
  val properties: MutableList<WorkspaceEntity> = mutableListOf()
  override val children: List<WorkspaceEntity> get() = properties
  override fun toString() = "SourceRootEntity($url, ${rootTypeId.name})"
}
typealias SourceRootEntityBuilder = SourceRootEntity

fun createSourceRootEntity(url: VirtualFileUrl, rootTypeId: SourceRootTypeId, entitySource: EntitySource, init: SourceRootEntityBuilder.() -> Unit = {}): SourceRootEntityBuilder =
  SourceRootEntity(url, rootTypeId, entitySource).apply(init)

class FacetEntity(val moduleId: ModuleId, val name: String, val typeId: FacetEntityTypeId, override var entitySource: EntitySource) : WorkspaceEntity {
  var configurationXmlTag: String? = null
  var module: ModuleEntityBuilder? = null
    set(value) {
      field?.facets?.remove(this)
      field = value
      value?.facets?.add(this)
    }
  override fun toString() = "FacetEntity($name, ${typeId.name}, module=${moduleId.name})"
}

fun FacetEntity(moduleId: ModuleId, name: String, typeId: FacetEntityTypeId, entitySource: EntitySource, init: FacetEntity.() -> Unit): FacetEntity =
  FacetEntity(moduleId, name, typeId, entitySource).apply(init)

data class LibraryRoot(val url: VirtualFileUrl, val type: LibraryRootTypeId)

class LibraryEntity(val name: String, val tableId: LibraryTableId, roots: List<LibraryRoot>, override var entitySource: EntitySource) : WorkspaceEntity {
  val roots: MutableList<LibraryRoot> = roots.toMutableList()
  val symbolicId: LibraryId get() = LibraryId(name, tableId)
  override fun toString() = "LibraryEntity($name, $roots)"
}

fun createLibraryEntity(name: String, tableId: LibraryTableId, roots: List<LibraryRoot>, entitySource: EntitySource, init: LibraryEntity.() -> Unit = {}): LibraryEntity =
  LibraryEntity(name, tableId, roots, entitySource).apply(init)
