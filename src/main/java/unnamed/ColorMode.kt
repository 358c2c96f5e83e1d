package unnamed

import androidx.core.graphics.BlendModeCompat

/** How a tint colour is blended over a drawable: the app's name for AndroidX BlendModeCompat. */
typealias ColorMode = BlendModeCompat
