/*
 * Sets the text of the layout's inner EditText, doing nothing when it has none.
 */
package com.cyriro.core

import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout.setText(text: String?) {
    editText?.setText(text)
}
