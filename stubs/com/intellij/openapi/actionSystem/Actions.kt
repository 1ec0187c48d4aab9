// Stand-in for the host IDE's actions and action events.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import javax.swing.Icon

fun interface DataContext {
  fun getData(dataId: String): Any?

  companion object {
    @JvmField val EMPTY_CONTEXT = DataContext { null }
  }
}

/**
 * The project is a plain field here, not read from the data context as in IntelliJ.
 */
class AnActionEvent(val project: Project?, val dataContext: DataContext = DataContext.EMPTY_CONTEXT)

abstract class AnAction(val templateText: String?, val description: String?, val icon: Icon?) {
  constructor(text: String?) : this(text, null, null)
  constructor() : this(null, null, null)

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  override fun toString() = templateText ?: javaClass.name
}
