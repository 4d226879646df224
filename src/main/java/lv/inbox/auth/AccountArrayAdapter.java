/*
 * Shows device accounts as list rows that display each account's name, reusing inflated rows
 * through a holder kept in the view's tag. Accounts are added one at a time by the array overload
 * of addAll.
 */
package lv.inbox.auth;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import lv.inbox.mailapp.R;

public class AccountArrayAdapter extends ArrayAdapter<Account> {

    /**
     * Caches the row's name TextView so a recycled row needs no findViewById lookup.
     */
    public class AccountHolder {
        public TextView name;

        private AccountHolder() {}
    }

    /**
     * Must be an Activity, because getView casts it to get a LayoutInflater.
     */
    public Context context;

    public AccountArrayAdapter(Context context) {
        super(context, R.layout.account_item);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AccountHolder holder;
        // A null convertView means no row is available for reuse, so one is inflated and a new
        // holder is stored as its tag. Otherwise the tag set here is read back.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row to it; the list adds the returned row itself.
            row = inflater.inflate(R.layout.account_item, parent, false);

            holder = new AccountHolder();
            holder.name = (TextView)row.findViewById(R.id.account_name);

            row.setTag(holder);
        }
        else
        {
            holder = (AccountHolder)row.getTag();
        }

        Account account = getItem(position);
        holder.name.setText(account.name);

        return row;
    }

    /**
     * Calls add once per element, in array order.
     */
    @Override
    public void addAll(Account[] accountVals)
    {
        for (Account accountVal : accountVals)
        {
            add(accountVal);
        }
    }
}
