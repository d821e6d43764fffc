/*
 * Binds the shared ConfigModel to an Android window, adding no members.
 */
package app.window

import base.ConfigModel

class AndroidConfigModel(window: AndroidWindow) : ConfigModel(window)
