/*
 * Drives the drawer menu from two collections owned by the caller, which are read on every
 * callback. A group position indexes listDataHeader, and the header object found there is then the
 * key into listDataChild. The map must therefore be keyed by headers that match the list's entries
 * under ExpandedMenuModel's equality. The dot flags live only in this adapter: each update method
 * sets one flag and calls notifyDataSetChanged, so getGroupView redraws the headers with the new
 * state.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.ExpandedMenuModel;

import java.util.HashMap;
import java.util.List;

/**
 * The navigation drawer's menu: one row per ExpandedMenuModel header, with the child titles kept
 * under their header object. The notifications and messages headers carry a red dot while there
 * is something unread, switched by updateNotificationList and updateMessageList.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<ExpandedMenuModel> listDataHeader;
    /**
     * Keyed by the header object, not by position or title.
     */
    private HashMap<ExpandedMenuModel, List<String>> listDataChild;
    /**
     * Both flags start false, so no dot shows until an update method turns one on.
     */
    private boolean showNotificationDot = false;
    private boolean showMessageDot = false;

    public ExpandableListAdapter(Context context, List<ExpandedMenuModel> listDataHeader,
                                 HashMap<ExpandedMenuModel, List<String>> listDataChild) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
    }

    /**
     * Shows or hides the dot on the notifications header.
     */
    public void updateNotificationList(boolean show) {
        showNotificationDot = show;
        // Rebinds the visible headers so getGroupView applies the new flag.
        notifyDataSetChanged();
    }

    /**
     * Shows or hides the dot on the messages header.
     */
    public void updateMessageList(boolean show) {
        showMessageDot = show;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<String> children = listDataChild.get(listDataHeader.get(groupPosition));
        // A header with no entry in the map counts as having no children, so plain headers need no
        // empty list.
        return children == null ? 0 : children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and hasStableIds reports false to match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandedMenuModel header = (ExpandedMenuModel) getGroup(groupPosition);
        if (convertView == null) {
            // A layout is inflated only when no reusable view is passed; otherwise the recycled
            // view's title, icon and dot are all overwritten below.
            convertView = LayoutInflater.from(context).inflate(R.layout.listheader, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.submenu);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iconimage);
        View dot = convertView.findViewById(R.id.unread_dot);
        title.setText(header.getIconName());
        // A non-positive icon id means no icon; clearing the drawable keeps a recycled header from
        // showing another row's icon.
        if (header.getIconImg() > 0) {
            icon.setImageResource(header.getIconImg());
        } else {
            icon.setImageDrawable(null);
        }
        // The headers are matched by their title, so the dots follow the right rows whatever
        // their order.
        boolean showDot = (showNotificationDot && context.getString(R.string.notifications_string).equals(header.getIconName()))
                || (showMessageDot && context.getString(R.string.messages_string).equals(header.getIconName()));
        // For example, with showMessageDot true and a header whose title equals messages_string,
        // showDot is true and the dot shows; the same header with the flag false gets GONE.
        dot.setVisibility(showDot ? View.VISIBLE : View.GONE);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String child = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_submenu, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.submenu);
        title.setText(child);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so taps on submenu entries reach the list's child-click
        // listener.
        return true;
    }
}
