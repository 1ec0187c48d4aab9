// Stand-in for the host IDE's Android icons: blank 16x16 icons.
package icons

import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object StudioIcons {
  object Shell {
    object ToolWindows {
      @JvmField val LOGCAT: Icon = blank()
      @JvmField val DEVICE_EXPLORER: Icon = blank()
    }

    object Toolbar {
      @JvmField val PROFILER: Icon = blank()
      @JvmField val DEVICE_MANAGER: Icon = blank()
      @JvmField val SDK_MANAGER: Icon = blank()
    }
  }
}

/**
 * Every icon here is a blank, transparent 16x16 image, unlike the real icon set.
 */
private fun blank(): Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))
