package com.android.tools.game

import com.android.tools.idea.profilers.ToolWindowWrapper

/** There is no IDE tool window to drive: the panel lives in a [FakeToolWindow] instead. */
class NoopToolWindowWrapper : ToolWindowWrapper {
  override fun activate() {}
}
