package base

import me.AppWindowBase

/** The window's configuration model; a platform window subclasses it. */
open class ConfigModel(val window: AppWindowBase)
