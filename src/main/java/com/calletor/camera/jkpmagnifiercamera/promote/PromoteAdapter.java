/*
 * Feeds an ExpandableListView from two structures that are passed in and kept by reference: groups
 * gives the order of the group titles, and children maps each title to its list of PromoteItem
 * rows. Every lookup goes through the title, so each title in groups must be a key in children,
 * and any change to either collection shows at the next call. Group rows show the title text, and
 * child rows show each item's icon and title. Ids are plain positions and are declared unstable,
 * so the list does not rely on them across data changes.
 */
package com.calletor.camera.jkpmagnifiercamera.promote;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletor.camera.jkpmagnifiercamera.R;

import java.util.HashMap;
import java.util.List;

/**
 * The my-apps list: one group a category title, its children keyed by that title in children.
 */
public class PromoteAdapter extends BaseExpandableListAdapter {

    Context context;
    List<String> groups;
    HashMap<String, List<PromoteItem>> children;

    public PromoteAdapter(Context context, List<String> groups, HashMap<String, List<PromoteItem>> children) {
        this.context = context;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Needs an entry in children for the title; an empty list there gives 0.
        return children.get(groups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the child position, so the same id repeats in every group; hasStableIds returning
        // false fits this.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.promote_group_item, parent, false);
        }
        // Set on every call, since a recycled convertView still holds the title of whatever row it
        // showed before.
        TextView titleView = convertView.findViewById(R.id.tv_promote_group);
        titleView.setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.promote_child_item, parent, false);
        }
        PromoteItem item = (PromoteItem) getChild(groupPosition, childPosition);
        ImageView iconView = convertView.findViewById(R.id.iv_promote_icon);
        TextView titleView = convertView.findViewById(R.id.tv_promote_title);
        // Both are set every time, for the same reason as in getGroupView.
        iconView.setImageResource(item.getIconResId());
        titleView.setText(item.getTitle());
        return convertView;
    }

    /**
     * Children must be selectable, else the list never calls PromoteActivity's child click
     * listener.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
