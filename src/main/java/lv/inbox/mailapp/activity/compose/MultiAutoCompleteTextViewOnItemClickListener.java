/*
 * When a suggestion is picked, rebuilds the whole text of a MultiAutoCompleteTextView. The text is
 * split on commas, and each trimmed, non-empty part becomes a BubbleSpan chip followed by a comma.
 * The chip label comes from getSpanTextFromAddress, which uses the address's personal name, else
 * its address part, else the raw input.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

import javax.mail.inbox.Address;
import javax.mail.inbox.InternetAddress;

import lv.inbox.mailapp.widget.BubbleSpan;

class MultiAutoCompleteTextViewOnItemClickListener implements AdapterView.OnItemClickListener {

    private static final String TAG = MultiAutoCompleteTextViewOnItemClickListener.class.getName();
    private final MultiAutoCompleteTextView tw;
    private final Context context;

    public MultiAutoCompleteTextViewOnItemClickListener(MultiAutoCompleteTextView tw, Context context) {
        this.tw = tw;
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // One BubbleSpan is reused to build the chip for every part.
        BubbleSpan bs = new BubbleSpan(context);
        Editable editable = tw.getEditableText();
        // The text must be read before clear below, because clearing the editable empties it.
        String text = tw.getText().toString();
        String[] arr = text.split(",");
        editable.clear();
        for (String s : arr) {
            // Empty pieces, such as the one after a trailing comma, are dropped, so the rebuilt
            // text never has doubled commas.
            if (!s.trim().equals("")) {
                editable.append(bs.spanBuilderFromString(s.trim(), getSpanTextFromAddress(s.trim())));
                editable.append(",");
            }
        }
    }

    public static String getSpanTextFromAddress(String address) {
        Address addr = new InternetAddress(address);
        String personal = addr.getPersonal();
        // A null or empty personal name falls back to the address part, and if that is also empty
        // the original string is returned.
        if (personal == null || personal.equals("")) {
            personal = addr.getAddress();
        }
        return (personal == null || personal.equals("")) ? address : personal;
    }
}
