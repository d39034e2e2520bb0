/*
 * Backs an expandable list of backup groups and their items, with a checkbox on every row that
 * edits one shared map from each group to its set of chosen items. Group rows show the name with a
 * selected/total count and are checked only when every item of the group is chosen; child rows
 * show the item's name, summary and icon. Each checkbox carries its group and item as view tags,
 * so two shared listeners can update the map, redraw the list and call ifSelectedItems. That
 * method works out whether nothing is chosen, saves the result to the default shared preferences
 * and reports it to the registered listener.
 */
package gn.com.android.backuprestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import gn.com.android.backuprestore.group.Group;
import gn.com.android.backuprestore.group.GroupItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BackupExpandableListAdapter extends BaseExpandableListAdapter {

    private List<Group> groups;
    private LayoutInflater inflater;
    /**
     * HashMap and HashSet match groups and items by their equals and hashCode, so lookups depend
     * on how Group and GroupItem define them.
     */
    private Map<Group, HashSet<GroupItem>> selectedItems = new HashMap<Group, HashSet<GroupItem>>();

    private ISelectChangeListener selectChangeListener = null;
    /**
     * True when no group has a non-empty set; with an empty group list the loop in ifSelectedItems
     * does not run and the last value, false at first, is kept.
     */
    private boolean selectNoItem;
    private Context context;


    public ISelectChangeListener getSelectChangeListener() {
        return selectChangeListener;
    }

    public void setSelectChangeListener(
            ISelectChangeListener selectChangeListener) {
        this.selectChangeListener = selectChangeListener;
    }





    /**
     * Returns the live map, so a caller's changes are seen by the adapter at the next redraw.
     */
    public Map<Group, HashSet<GroupItem>> getSelectedItems() {
        return selectedItems;
    }

    public BackupExpandableListAdapter(Context context, List<Group> data) {
        inflater = LayoutInflater.from(context);
        setData(data);
        this.context = context;
    }

    public void setData(List<Group> data) {
        // Only swaps the reference; nothing is redrawn here, so a caller replacing data afterwards
        // must call notifyDataSetChanged itself.
        groups = data;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getItems().get(childPosition).getId();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, while child ids come from GroupItem.getId.
        return groupPosition;
    }

    public void updateSelectedItems(Map<Group, HashSet<GroupItem>> items) {
        // The adapter keeps the passed map itself, so later checkbox clicks modify the caller's
        // map.
        selectedItems = items;
        this.notifyDataSetChanged();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.backup_group_item, null);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.group);
        CheckBox cb = (CheckBox) convertView.findViewById(R.id.chball);
        boolean allselect = true;
        Group group = groups.get(groupPosition);
        if (group != null) {
            tv.setText(group.getGroupName());
            if (group.getItems() != null) {
                HashSet<GroupItem> items = selectedItems.get(group);
                int selectcount = 0;
                if (items != null) {
                    selectcount = items.size();
                }
                // For example, 2 chosen out of 5 items shows as "Name(2/5)"; a group with no entry
                // in the map counts 0.
                tv.setText(group.getGroupName() + "(" + selectcount + "/"
                        + group.getItems().size() + ")");

                List<GroupItem> clist = group.getItems();
                // An empty group is never shown as fully checked.
                if (clist == null || clist.size() == 0) {
                    allselect = false;
                } else {
                    for (GroupItem ci : clist) {
                        if (items == null || !items.contains(ci)) {
                            allselect = false;
                            break;
                        }
                    }
                }
            }

            // The listener is detached first so that setting the state while binding a recycled
            // view does not fire it and select or clear the whole group.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(allselect);
            cb.setOnCheckedChangeListener(groupCheckboxListener);
        }
        // The shared listener reads the group from this tag, because a recycled view may now
        // belong to a different position.
        cb.setTag(R.id.group_tag, group);

        cb.setOnCheckedChangeListener(groupCheckboxListener);

        return convertView;
    }

    private CompoundButton.OnCheckedChangeListener groupCheckboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Group group = (Group) buttonView.getTag(R.id.group_tag);
            HashSet<GroupItem> items = selectedItems.get(group);
            if (items == null) {
                // The set is created on first use; a group without an entry counts as having
                // nothing chosen.
                items = new HashSet<GroupItem>(3);
                selectedItems.put(group, items);
            }

            // Checking adds all of the group's items and unchecking removes all of them: with
            // items A, B, C and {A} chosen, checking gives {A, B, C} and unchecking gives {}.
            if(isChecked) {
                List<GroupItem> clist = group.getItems();
                for (GroupItem ci : clist) {
                    items.add(ci);
                }
            }else {
                List<GroupItem> clist = group.getItems();
                for (GroupItem ci : clist) {
                    items.remove(ci);
                }
            }

            // Redrawing refreshes the count text and the child checkboxes before the
            // empty-selection state is recomputed.
            BackupExpandableListAdapter.this.notifyDataSetChanged();
            ifSelectedItems();
        }
    };

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.backup_child_item, null);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.img);
        TextView tv = (TextView) convertView.findViewById(R.id.child);
        TextView disc = (TextView) convertView.findViewById(R.id.summary);
        CheckBox cb = (CheckBox) convertView.findViewById(R.id.chbitem);

        Group group = groups.get(groupPosition);
        GroupItem citem = null;
        // Guards against a position past the end of the item list; in that case the row keeps
        // whatever the recycled view showed.
        if (group != null && group.getItems().size() > childPosition) {
            citem = group.getItems().get(childPosition);
            if (citem != null) {
                disc.setText(citem.getBackupSummary());
                tv.setText(citem.getName());
                img.setImageDrawable(citem.getIcon());
                HashSet<GroupItem> items = selectedItems.get(group);
                // Detached for the same reason as in getGroupView, so binding does not add or
                // remove the item.
                cb.setOnCheckedChangeListener(null);
                if (items != null && items.contains(citem)) {
                    cb.setChecked(true);
                } else {
                    cb.setChecked(false);
                }
                cb.setOnCheckedChangeListener(childCheckboxListener);
            }
        }
        cb.setTag(R.id.group_tag, group);
        // The item may be null here, in which case a later click adds or removes null in the
        // group's set.
        cb.setTag(R.id.child_tag, citem);
        cb.setOnCheckedChangeListener(childCheckboxListener);

        return convertView;
    }

    private CompoundButton.OnCheckedChangeListener childCheckboxListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Group group = (Group) buttonView.getTag(R.id.group_tag);
            GroupItem citem = (GroupItem) buttonView.getTag(R.id.child_tag);

            HashSet<GroupItem> items = selectedItems.get(group);
            // Creates the set when the map has no entry for this group, mirroring the group
            // listener.
            if (!selectedItems.containsKey(group)) {
                items = new HashSet<GroupItem>(3);
                selectedItems.put(group, items);
            }
            if(isChecked) {
                items.add(citem);
            }else {
                items.remove(citem);
            }

            // The redraw recomputes the header: checking the last unchecked child makes the group
            // checkbox checked without firing groupCheckboxListener, since getGroupView detaches
            // it first.
            BackupExpandableListAdapter.this.notifyDataSetChanged();
            ifSelectedItems();
        }
    };

    public void ifSelectedItems() {
        // 有相应数据子项被选中
        for (Group group : groups) {
            // The loop stops at the first group with a non-empty set, so selectNoItem ends true
            // only if every group's set is missing or empty.
            HashSet<GroupItem> setSelitem = selectedItems.get(group);
            if (setSelitem != null && setSelitem.size() != 0) {
                selectNoItem = false;
                break;
            } else {
                selectNoItem = true;
            }
        }

        SharedPreferences setting = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = setting.edit();
        edit.putBoolean("selectNoItem", selectNoItem);
        // commit writes synchronously, so the stored flag is up to date before the listener is
        // called.
        edit.commit();

        if (selectChangeListener!=null) {
            selectChangeListener.onSelectChanged(selectNoItem);
        }
    }

    public interface ISelectChangeListener{
        /**
         * Receives true when no item in any group is chosen.
         */
        void onSelectChanged(boolean selectNoItem);
    }
}
