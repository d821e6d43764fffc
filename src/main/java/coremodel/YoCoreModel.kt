package coremodel

import android.os.Build
import distribution.Distribution

enum class Edition { FREE, UNLIMITED }

/** Facts about this build and device. */
object YoCoreModel {
    val store = Distribution.store

    /**
     * The manufacturer name is matched ignoring case.
     */
    fun isSberDevice() = Build.MANUFACTURER.equals("SberDevices", ignoreCase = true)

    /** The edition of the installed app (a build constant): the free one. */
    fun getEdition() = Edition.FREE
}
