/*
 * Adds nothing to SimpleAdapter: each map in data is one row, and the values at the from keys go,
 * in order, to the views with the matching to ids.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The sender identities of the From spinner, one row each. SimpleAdapter's item id is the row's
 * position, which ComposeFragment takes as the index into the identity list.
 */
class AutoCompleteAliasAdapter extends SimpleAdapter {

    public AutoCompleteAliasAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
