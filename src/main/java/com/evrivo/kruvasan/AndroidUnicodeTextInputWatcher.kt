/*
 * Forwards an Android text field's edits to a callback, skipping text equal to the constructor's
 * value.
 */
package com.evrivo.kruvasan

import android.text.Editable
import android.text.TextWatcher

internal class AndroidUnicodeTextInputWatcher(
    private val value: String,
    private val onValueChange: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val nextValue = s?.toString().orEmpty()
        // With value "ab", typing "abc" reports "abc"; null text counts as "".
        if (nextValue != value) onValueChange(nextValue)
    }

    override fun afterTextChanged(s: Editable?) {}
}
