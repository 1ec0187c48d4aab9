package com.android.tools.game

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities

/**
 * A tool window shown as its own frame. The frame is shown here. Listeners are kept and fired on
 * the UI thread: an open listener added after the frame opened fires at once, and the close
 * listeners fire once, whether the user closes the frame or [closeWindow] is called.
 */
class CommonWindowWrapper(val windowId: String, val frame: JFrame) {
  private val openListeners = mutableListOf<() -> Unit>()
  private val closeListeners = mutableListOf<() -> Unit>()
  private var opened = false
  private var closed = false

  init {
    onEdt {
      frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
      frame.addWindowListener(object : WindowAdapter() {
        override fun windowOpened(e: WindowEvent) {
          opened = true
          openListeners.toList().forEach { it() }
        }

        override fun windowClosed(e: WindowEvent) = fireClosed()
      })
      frame.isVisible = true
    }
  }

  fun addWindowOpenListener(listener: () -> Unit) = onEdt {
    openListeners += listener
    if (opened) listener()
  }

  fun addWindowCloseListener(listener: () -> Unit) = onEdt {
    closeListeners += listener
    if (closed) listener()
  }

  fun closeWindow() = onEdt {
    if (frame.isDisplayable) frame.dispose() else fireClosed()
  }

  private fun fireClosed() {
    if (closed) return
    closed = true
    closeListeners.toList().forEach { it() }
  }

  private fun onEdt(action: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) action() else SwingUtilities.invokeLater(action)
  }
}
