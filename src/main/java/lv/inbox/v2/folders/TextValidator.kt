/*
 * Subclasses implement validate. Only afterTextChanged acts, and it reads the view's current text
 * rather than the Editable passed in, so validate always sees the whole text.
 */
package lv.inbox.v2.folders

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/**
 * Hands the watched view's whole text to validate after every change.
 */
abstract class TextValidator(private val textView: TextView) : TextWatcher {
    abstract fun validate(view: TextView?, s: String?)

    override fun afterTextChanged(s: Editable?) {
        validate(textView, textView.text.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
