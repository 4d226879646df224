/*
 * A token input for Contact objects, built on the tokenautocomplete library. Text is split into
 * tokens at commas, semicolons and spaces. Each token is drawn as an inflated contact_token chip
 * that shows the contact's name, or its email when the name is null or empty. Text that matches no
 * suggestion becomes a new Contact holding only that text.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.rest.model.Contact;

public class ContactsCompletionView extends TokenCompleteTextView<Contact> {

    /**
     * All three constructors pass this array to setSplitChar after calling super, so every way of
     * inflating the view uses the same separators.
     */
    private char[] splitChars = new char[]{',', ';', ' '};

    //region Constructors
    public ContactsCompletionView(Context context) {
        super(context);
        setSplitChar(splitChars);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSplitChar(splitChars);
    }

    public ContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSplitChar(splitChars);

    }
    //endregion


    @Override
    public View getViewForObject(Contact contact) {
        if (contact == null) {
            throw new IllegalArgumentException("Object could not be null");
        }
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The parent is passed so the layout params resolve. attachToRoot is false because the
        // library places the returned view itself.
        LinearLayout view = (LinearLayout) l.inflate(R.layout.contact_token, (ViewGroup) getParent(), false);
        if (contact.getName() != null && !contact.getName().equals("")) {
            ((TextView) view.findViewById(R.id.name)).setText(contact.getName());
        } else {
            ((TextView) view.findViewById(R.id.name)).setText(contact.getEmail());
        }
        return view;
    }

    @Override
    public Contact defaultObject(String completionText) {
        // The typed text goes in the third constructor argument, and the other three are null.
        return new Contact(null, null, completionText, null);
    }

    @Override
    public void invalidate() {
        try {
            super.invalidate();
        } catch (Exception ex) {
            // Failures during invalidation are ignored
        }
    }
}
