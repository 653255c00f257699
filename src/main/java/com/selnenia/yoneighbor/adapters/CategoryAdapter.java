/*
 * Fills an expandable list straight from the caller's category list, which the adapter keeps as
 * given: each Category is a group and its getSubCategory() entries are its children. getChildView
 * ties each child check box to its Subcategory, so the checked state lives in the model rather
 * than in the views. A tap writes the new state into the Subcategory and then tells the optional
 * listener.
 */
package com.selnenia.yoneighbor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selnenia.yoneighbor.R;
import com.selnenia.yoneighbor.models.Category;
import com.selnenia.yoneighbor.models.Subcategory;
import com.selnenia.yoneighbor.utilities.OnCheckBoxTouchListener;

import java.util.ArrayList;

/**
 * Categories as groups and their subcategories as check boxes; checking one marks the
 * Subcategory itself (setChecked), which is what the upload forms read back.
 */
public class CategoryAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<Category> categories;
    private OnCheckBoxTouchListener onCheckBoxTouchListener;

    /**
     * The listener may be null; getChildView checks before calling it.
     */
    public CategoryAdapter(Context context, ArrayList<Category> categories, OnCheckBoxTouchListener onCheckBoxTouchListener) {
        this.context = context;
        this.categories = categories;
        this.onCheckBoxTouchListener = onCheckBoxTouchListener;
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A category whose subcategory list is null shows as a group with no children instead of
        // failing.
        ArrayList<Subcategory> subcategories = categories.get(groupPosition).getSubCategory();
        return subcategories == null ? 0 : subcategories.size();
    }

    @Override
    public Category getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public Subcategory getChild(int groupPosition, int childPosition) {
        return categories.get(groupPosition).getSubCategory().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list does not rely on them
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups: child 0 of group 0 and child 0 of group 3 both get id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated against the parent for its layout params but not attached, since
            // the list attaches the returned view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.row_category_group, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_category);
        name.setText(getGroup(groupPosition).getCategoryName());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_category_child, parent, false);
        }
        // Final so the listener made below writes to the Subcategory of this binding, not to
        // whichever one the recycled box showed before.
        final Subcategory subcategory = getChild(groupPosition, childPosition);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_subcategory);
        // The listener is dropped before the recycled box is set, so only the user's taps reach it.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setText(subcategory.getSubcategoryName());
        // On every bind the box is reset from the model, so a recycled box never keeps another
        // subcategory's tick.
        checkBox.setChecked(subcategory.isChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                subcategory.setChecked(isChecked);
                if (onCheckBoxTouchListener != null) {
                    onCheckBoxTouchListener.onCheckboxTouch();
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
