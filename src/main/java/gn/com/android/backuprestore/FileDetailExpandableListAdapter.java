/*
 * Backs the expandable list of groups and their items with a map from each Group instance to the
 * set of its selected items. Group and row checkboxes carry their group, and for rows their item,
 * as view tags. Their listeners add or remove items from the set, redraw the list and call
 * ifSelectedItems, which tells ISelectChangeListener whether anything is selected. Group checkbox
 * state and the "(selected/total)" label are recomputed from the map on every render.
 * updateSelectedItems swaps in a whole new map, which is how the activity preselects items.
 */
package gn.com.android.backuprestore;

import android.content.Context;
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

public class FileDetailExpandableListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<Group> groups;
	private ISelectChangeListener selectChangeListener = null;
	private boolean selectedNone;
	private Map<Group, HashSet<GroupItem>> selectedItems = new HashMap<Group, HashSet<GroupItem>>();
	/**
	 * Checking a group adds all of its items and unchecking removes them all. The redraw then
	 * brings the row checkboxes and the header count in line with the map.
	 */
	private CompoundButton.OnCheckedChangeListener groupCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Get group instance
			Group group = (Group) buttonView.getTag(R.id.group_tag);
			HashSet<GroupItem> groupItems = selectedItems.get((Group) group);
			if (groupItems == null) {
				groupItems = new HashSet<GroupItem>(3);
				selectedItems.put((Group) group, groupItems);
			}
			if (isChecked) {
				for (GroupItem item : ((Group) group).getItems()) {
					groupItems.add(item);
				}
			} else {
				for (GroupItem item : ((Group) group).getItems()) {
					groupItems.remove(item);
				}
			}
			notifyDataSetChanged();
			ifSelectedItems();
		}
	};
	/**
	 * Adds or removes the single tagged item, creating the group's set the first time one of its
	 * rows changes.
	 */
	private CompoundButton.OnCheckedChangeListener childCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			Group group = (Group) buttonView.getTag(R.id.group_tag);
			GroupItem item = (GroupItem) buttonView.getTag(R.id.child_tag);
			HashSet<GroupItem> groupItems = selectedItems.get(group);
			if (!selectedItems.containsKey(group)) {
				groupItems = new HashSet<GroupItem>(3);
				selectedItems.put((Group) group, groupItems);
			}
			if (isChecked) {
				groupItems.add(item);
			} else {
				groupItems.remove(item);
			}

			notifyDataSetChanged();
			ifSelectedItems();
		}
	};

	public FileDetailExpandableListAdapter(Context context, List<Group> groups) {
		inflater = LayoutInflater.from(context);
		setData(groups);
	}

	public ISelectChangeListener getSelectChangeListener() {
		return selectChangeListener;
	}

	public void setSelectChangeListener(ISelectChangeListener selectChangeListener) {
		this.selectChangeListener = selectChangeListener;
	}

	/**
	 * Returns the live map itself, so callers see later checkbox changes through the same
	 * reference.
	 */
	public Map<Group, HashSet<GroupItem>> getSelectedItems() {
		return selectedItems;
	}

	public void setData(List<Group> groups) {
		this.groups = groups;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A child's id is its item's own id, while a group's id is simply its position.
		return this.groups.get(groupPosition).getItems().get(childPosition).getId();
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The listener is told about the new selection before the list is redrawn from it.
	 */
	public void updateSelectedItems(Map<Group, HashSet<GroupItem>> items) {
		selectedItems = items;
		ifSelectedItems();
		notifyDataSetChanged();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View localView = convertView;
		if (localView == null) {
			localView = inflater.inflate(R.layout.backup_group_item, null);
		}
		TextView tv = (TextView) localView.findViewById(R.id.group);
		CheckBox chb = (CheckBox) localView.findViewById(R.id.chball);
		Group group = this.groups.get(groupPosition);
		if (group != null) {
			tv.setText(group.getGroupName());

			boolean isAllChecked = true;
			if (group.getItems() != null) {
				HashSet<GroupItem> groupItems = selectedItems.get(group);
				int selectedItemCount = 0;
				if (groupItems != null) {
					selectedItemCount = groupItems.size();
				}
				tv.setText(group.getGroupName() + "(" + selectedItemCount + "/" + group.getItems().size() + ")");
				for (GroupItem item : group.getItems()) {
					if (groupItems != null && groupItems.contains(item)) {

					} else {
						isAllChecked = false;
					}
				}
			}
			// The listener is detached while the state is set from the map; otherwise the
			// programmatic setChecked would run groupCheckboxListener and add or remove every item
			// in the group.
			chb.setOnCheckedChangeListener(null);
			chb.setChecked(isAllChecked);
			chb.setOnCheckedChangeListener(groupCheckboxListener);
		}
		// Recycled rows are retagged on every render, so the listener acts on the group this row
		// now shows.
		chb.setTag(R.id.group_tag, group);
		chb.setOnCheckedChangeListener(groupCheckboxListener);
		return localView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View childView = convertView;
		if (childView == null) {
			childView = inflater.inflate(R.layout.backup_child_item, null);
		}
		ImageView icon = (ImageView) childView.findViewById(R.id.img);
		TextView tv1 = (TextView) childView.findViewById(R.id.child);
		TextView tv2 = (TextView) childView.findViewById(R.id.summary);
		CheckBox chb = (CheckBox) childView.findViewById(R.id.chbitem);

		Group group = this.groups.get(groupPosition);
		GroupItem item = null;
		if (group != null) {
			item = (GroupItem) group.getItems().get(childPosition);
			if (item != null) {
				tv2.setText(item.getRestoreSummary());
				tv1.setText(item.getName());
				icon.setImageDrawable(item.getIcon());
				HashSet<GroupItem> groupItems = selectedItems.get(group);
				chb.setOnCheckedChangeListener(null);
				if (groupItems != null && groupItems.contains(item)) {
					chb.setChecked(true);
				} else {
					chb.setChecked(false);
				}
				chb.setOnCheckedChangeListener(childCheckboxListener);
			}
		}
		chb.setTag(R.id.group_tag, group);
		chb.setTag(R.id.child_tag, item);
		chb.setOnCheckedChangeListener(childCheckboxListener);
		return childView;
	}

	/**
	 * Stops at the first group with a non-empty set and reports false; if every group's set is
	 * empty or missing, it reports true. With no groups the loop does not run, and selectedNone
	 * keeps its last value, which starts out false.
	 */
	public void ifSelectedItems() {
		for (Group group : groups) {
			HashSet<GroupItem> groupItems = selectedItems.get(group);
			if (groupItems != null && groupItems.size() != 0) {
				selectedNone = false;
				break;
			} else {
				selectedNone = true;
			}

		}
		if (selectChangeListener != null) {
			selectChangeListener.onSelectChanged(selectedNone);
		}
	}

	/**
	 * Receives true when no item in any group is selected, and false otherwise.
	 */
	public interface ISelectChangeListener {
		public void onSelectChanged(boolean isSelectNone);
	}
}
