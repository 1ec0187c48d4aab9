// Stand-in for the host IDE's popups.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.editor.Editor

interface JBPopup {
  fun showInBestPositionFor(editor: Editor)
}
