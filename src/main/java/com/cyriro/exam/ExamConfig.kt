package com.cyriro.exam

import android.os.Parcel
import android.os.Parcelable
import com.cyriro.data.store.UserAppMetadata

/**
 * A serializable data class used to describe the setup of an exam.
 */
data class ExamConfig (

    /** The exam mode */
    var examMode: Int = 1,

    /** The number of questions in the exam */
    var questionCount: Int = 10,

    /** Which knowledge areas will be included */
    var includedKnowledgeAreas: MutableList<String>? = null,

    /** The exact questions included in the exam */
    var questionSerials: List<String>? = null,

    /** If the exam is for flagged questions only */
    var flaggedQuestionsOnly: Boolean = false,

    var trackQuestionsAnswered: Boolean = true) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match createFromParcel exactly. Booleans are written as 1 or 0 ints.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeInt(examMode)
            writeInt(questionCount)
            // A null list round-trips as null, because createStringArrayList returns null for it.
            writeStringList(includedKnowledgeAreas)
            writeStringList(questionSerials)
            writeInt(if (flaggedQuestionsOnly) 1 else 0)
            writeInt(if (trackQuestionsAnswered) 1 else 0)
        }
    }

    companion object Factory {

        @JvmStatic
        fun createDefault(): ExamConfig {
            // These match the constructor defaults, so both lists stay null and tracking stays on.
            return ExamConfig().apply {
                questionCount = 10
                examMode = 1
                flaggedQuestionsOnly = false
            }
        }

        @JvmStatic
        fun create(examMode: Int, questionSerials: List<String>): ExamConfig {
            return ExamConfig().apply {
                // The count follows the given serials, so three serials give 3. Answers from this
                // exam are not tracked.
                questionCount = questionSerials.size
                this.examMode = examMode
                includedKnowledgeAreas = null
                flaggedQuestionsOnly = false
                this.questionSerials = questionSerials
                trackQuestionsAnswered = false
            }
        }

        /**
         * Creates an [ExamConfig] using the exam builder params of the user metadata
         */
        @JvmStatic
        fun fromMetadata(metadata: UserAppMetadata): ExamConfig {
            // questionSerials stays null and trackQuestionsAnswered stays true.
            return ExamConfig().apply {
                questionCount = metadata.examBuilderNumberOfQuestions
                examMode = metadata.examBuilderTestMode
                includedKnowledgeAreas = metadata.examBuilderKnowledgeAreas
                flaggedQuestionsOnly = metadata.isExamBuilderShowFlaggedQuestions
            }
        }

        @JvmField
        val CREATOR : Parcelable.Creator<ExamConfig> = object : Parcelable.Creator<ExamConfig> {
            override fun createFromParcel(source: Parcel): ExamConfig {
                return source.run {
                    // Kotlin evaluates arguments left to right, so the reads follow the write
                    // order. Any nonzero int reads as true.
                    ExamConfig(readInt(), readInt(), createStringArrayList(),
                            createStringArrayList(), readInt() != 0,
                            readInt() != 0)
                }
            }

            override fun newArray(size: Int): Array<ExamConfig?> = arrayOfNulls(size)
        }
    }
}
