package appcore

import android.content.Context

/** Holds the application context for code that has no other way to reach it. */
object ContextHolder {
    /**
     * Reading this before AppCore.onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
}
