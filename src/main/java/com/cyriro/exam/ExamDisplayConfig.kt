/*
 * A Parcelable pair of display settings for an exam: a starting index and whether the timer shows.
 * The factory builds instances, and CREATOR rebuilds them from a parcel written by writeToParcel.
 */
package com.cyriro.exam

import android.os.Parcel
import android.os.Parcelable

data class ExamDisplayConfig(
    var startingIndex: Int = 0,
    var showTimer: Boolean = true)
    : Parcelable {

    override fun describeContents(): Int =
            0

    /**
     * Fields are written in the same order that CREATOR reads them back, with the Boolean stored
     * as 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeInt(startingIndex)
            writeInt(if (showTimer) 1 else 0)
        }
    }

    companion object Factory {

        @JvmStatic
        fun createDefault(): ExamDisplayConfig =
                ExamDisplayConfig()

        @JvmStatic
        fun create(startingIndex: Int, showTimer: Boolean): ExamDisplayConfig =
                ExamDisplayConfig().apply {
                    // The labels are needed because the parameters have the same names as the
                    // properties.
                    this@apply.startingIndex = startingIndex
                    this@apply.showTimer = showTimer
                }

        @JvmField
        val CREATOR: Parcelable.Creator<ExamDisplayConfig> = object :
                Parcelable.Creator<ExamDisplayConfig> {

            override fun createFromParcel(source: Parcel): ExamDisplayConfig =
                    ExamDisplayConfig(source.readInt(), source.readInt() != 0)

            override fun newArray(size: Int): Array<ExamDisplayConfig?> =
                    arrayOfNulls(size)
        }
    }
}
