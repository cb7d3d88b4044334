// Stand-in for Commit451 Untriggered (JitPack, not served here): a RadioButton that can be checked without telling its listener.
package com.commit451.untriggered

import android.content.Context
import android.util.AttributeSet
import android.widget.RadioButton

class UntriggeredRadioButton(context: Context, attrs: AttributeSet? = null) : RadioButton(context, attrs) {
    private var listener: OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    fun setCheckedUntriggered(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        isChecked = checked
        super.setOnCheckedChangeListener(listener)
    }
}
