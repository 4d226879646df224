/*
 * Shows a FileListAdapter as one collapsible group. There are no groups when the file list is
 * empty and exactly one otherwise. The group header shows a plural-aware attachment count, and the
 * children are the file adapter's rows, looked up by child position. groupPosition is ignored
 * throughout, which holds only because at most one group exists.
 */
package lv.inbox.mailapp.activity.compose;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import lv.inbox.mailapp.R;

class ExpandableListAdapter extends BaseExpandableListAdapter {
    private final FileListAdapter adp;
    private final Context context;

    public ExpandableListAdapter(FileListAdapter adp, Context ctx) {
        this.adp = adp;
        this.context = ctx;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Child position maps straight onto the file adapter's position; for example, child 2 is
        // file item 2.
        return this.adp.getItem(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions. hasStableIds returns false, so list widgets will not rely on an
        // id following an item after removals.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {

        return adp.getView(childPosition, convertView, parent);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.adp.getCount();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A placeholder group object; the header's content comes only from getGroupView.
        return "XXXX";
    }

    @Override
    public int getGroupCount() {
        return this.adp.getCount() > 0 ? 1 : 0; // show the parent item only when children exist
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup viewGroup) {
        int count = adp.getCount();
        // count is passed twice: once to pick the plural form and once as the format argument. For
        // 3 files, that gives the plural form filled with 3.
        String caption = context.getResources().getQuantityString(R.plurals.attachments_count, count, count);

        if (convertView == null) {
            // The header is inflated with no parent only the first time; after that the recycled
            // view is reused and just its text is updated.
            convertView = ((LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.attachment_collapsed, null);
        }

        TextView lblListHeader = convertView
                .findViewById(R.id.attachment_list_collapsed);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(caption);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
