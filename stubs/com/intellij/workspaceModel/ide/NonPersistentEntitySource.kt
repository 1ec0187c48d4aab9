// Stand-in for the host IDE's source of entities that are not saved.
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.EntitySource

object NonPersistentEntitySource : EntitySource {
  override fun toString() = "NonPersistentEntitySource"
}
