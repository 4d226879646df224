/*
 * List adapter for choosing import sources. Each row shows an account's name, or the phone label
 * for a null item, with a check box. The check state lives in a set of positions, not in the
 * recycled views.
 */
package lv.inbox.mailapp.sync.contacts;

import android.accounts.Account;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lv.inbox.mailapp.R;

/**
 * The accounts to import contacts from, each with a check box; a null item stands for the
 * phone's own contacts.
 */
public class ContactImportListAdapter extends ArrayAdapter<Account> {
    private final int layout;
    /**
     * Holds positions in the order they were checked; LinkedHashSet keeps that order and ignores a
     * repeated check.
     */
    private final Set<Integer> checked = new LinkedHashSet<>();

    public ContactImportListAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        Account account = getItem(position);
        ((TextView) view.findViewById(R.id.import_account_name)).setText(
                account == null ? getContext().getString(R.string.import_local_phone) : account.name);
        CheckBox box = view.findViewById(R.id.import_account_checkBox);
        // A recycled view still carries the listener for its previous position, and setChecked
        // would fire that listener and change the old position's entry, so the listener is removed
        // first.
        box.setOnCheckedChangeListener(null);
        box.setChecked(checked.contains(position));
        box.setOnCheckedChangeListener((b, on) -> {
            if (on) checked.add(position);
            else checked.remove(position);
        });
        return view;
    }

    public List<Account> getImportContactsList() {
        List<Account> accounts = new ArrayList<>();
        // Accounts come back in the order they were checked; a checked phone entry adds null.
        for (int position : checked) accounts.add(getItem(position));
        return accounts;
    }
}
