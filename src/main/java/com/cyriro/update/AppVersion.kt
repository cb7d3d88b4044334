/*
 * Turns a dotted version string into numeric major, minor and patch parts plus one combined number
 * code. The constructor is private, so parse is the only way to get an instance.
 */
package com.cyriro.update

import timber.log.Timber

class AppVersion private constructor() {
    var major: Int = 0
    var minor: Int = 0
    var patch: Int = 0

    var code: Long = 0

    /**
     * For "2.3.4" this gives 2000000 + 30000 + 400 = 2030400. The sum is an Int, and parse widens
     * it to Long only afterwards.
     */
    private fun computeCode() = major * 1000000 + minor * 10000 + patch * 100

    companion object {
        fun parse(version: String): AppVersion {
            val appVersion = AppVersion()
            try {
                val split = version.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                appVersion.major = Integer.parseInt(split[0])
                appVersion.minor = Integer.parseInt(split[1])
                appVersion.patch = Integer.parseInt(split[2])
                appVersion.code = appVersion.computeCode().toLong()
            } catch (e: Exception) {
                // Unparseable version strings fall back to 1.0.0
                Timber.e(e)
                appVersion.major = 1
                appVersion.minor = 0
                appVersion.patch = 0
                // The fallback 1.0.0 gets code 1000000.
                appVersion.code = appVersion.computeCode().toLong()
            }
            return appVersion
        }
    }
}
