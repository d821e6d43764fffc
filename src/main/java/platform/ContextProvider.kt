package platform

import android.content.Context

/** Hands the Android context to code that is given one. */
class ContextProvider(val context: Context)
