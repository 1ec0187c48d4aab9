// Stand-in for the host IDE's workspace model storage: entities, their sources, snapshots and builders.
package com.intellij.platform.workspace.storage

interface EntitySource

interface WorkspaceEntity {
  val entitySource: EntitySource
  val children: List<WorkspaceEntity> get() = emptyList()
}

open class EntityStorage internal constructor(entities: List<WorkspaceEntity>) {
  internal val topLevel: MutableList<WorkspaceEntity> = entities.toMutableList()

  @Synchronized fun <T : WorkspaceEntity> entities(entityClass: Class<T>): List<T> {
    val seen = LinkedHashSet<WorkspaceEntity>()
    fun visit(e: WorkspaceEntity) { if (seen.add(e)) e.children.forEach(::visit) }
    topLevel.forEach(::visit)
    return seen.filterIsInstance(entityClass)
  }

  /**
   * Only the top-level list is copied, so snapshot and builder share entity objects; the
   * platform's snapshots are immutable.
   */
  @Synchronized fun toSnapshot(): EntityStorage = EntityStorage(topLevel)
}

class MutableEntityStorage private constructor(entities: List<WorkspaceEntity>) : EntityStorage(entities) {
  @Synchronized infix fun <T : WorkspaceEntity> addEntity(entity: T): T {
    if (topLevel.none { it === entity }) topLevel += entity
    return entity
  }

  @Synchronized fun removeEntity(entity: WorkspaceEntity): Boolean = topLevel.removeIf { it === entity }

  fun replaceBySource(sourceFilter: (EntitySource) -> Boolean, replaceWith: EntityStorage) {
    val incoming = synchronized(replaceWith) { replaceWith.topLevel.filter { sourceFilter(it.entitySource) } }
    synchronized(this) {
      topLevel.removeIf { sourceFilter(it.entitySource) }
      topLevel += incoming
    }
  }

  companion object {
    @JvmStatic fun create(): MutableEntityStorage = MutableEntityStorage(emptyList())
    @JvmStatic fun from(storage: EntityStorage): MutableEntityStorage = synchronized(storage) { MutableEntityStorage(storage.topLevel) }
  }
}
