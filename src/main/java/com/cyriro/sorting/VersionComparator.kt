/*
 * Orders Version objects by the numeric code parsed from their version strings, lowest first; a
 * null Version compares equal to any other.
 */
package com.cyriro.sorting

import com.cyriro.update.AppVersion
import com.cyriro.update.Version

class VersionComparator : Comparator<Version> {
    override fun compare(p0: Version?, p1: Version?): Int {
        if (p0 == null || p1 == null) {
            return 0
        }

        // A Version whose version string is null throws here.
        val p0Version = AppVersion.parse(p0.version!!)
        val p1Version = AppVersion.parse(p1.version!!)

        // Codes 10 and 12 give -1, so the version with code 10 sorts first.
        return when {
            p0Version.code < p1Version.code -> -1
            p0Version.code == p1Version.code -> 0
            else -> 1
        }
    }
}
