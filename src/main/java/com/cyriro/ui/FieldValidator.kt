package com.cyriro.ui

import com.google.android.material.textfield.TextInputLayout

object FieldValidator {
    /** Shows [message] on each empty field; true when none is empty. */
    fun validateRequired(message: String, vararg fields: TextInputLayout): Boolean {
        var valid = true
        for (field in fields) {
            val empty = field.editText?.text.isNullOrBlank()
            field.error = if (empty) message else null
            if (empty) valid = false
        }
        return valid
    }
}
