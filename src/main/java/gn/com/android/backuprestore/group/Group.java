package gn.com.android.backuprestore.group;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of GroupItems, filled by a pluggable GroupDataInitStrategy.
 */
public class Group {
    /**
     * just resourse id for Group Name
     */
    protected int groupNameResourseId = 0;

    /**
     * array of GroupItem, default it has none element.
     */
    protected List<GroupItem> items = new ArrayList<GroupItem>();

    /**
     * for fetch data with Context
     */
    protected Context context;

    private GroupDataInitStrategy strategy;

    public Group(Context context) {
        // Only the application context is kept, so a Group never holds on to an Activity that was
        // passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the group name, or an empty string if no resource id is set
     */
    public String getGroupName() {
        // A resource id of 0 means no name has been set.
        return (this.groupNameResourseId == 0 ? "" : context.getString(this.groupNameResourseId));
    }

    /**
     * get items in this group
     */
    public List<GroupItem> getItems() {
        // Returns the live list, and strategies add items to it directly.
        return items;
    }

    /**
     * set GroupName
     *
     * @param groupNameResourseId resource id of the group name
     */
    public void setGroupName(int groupNameResourseId) {
        this.groupNameResourseId = groupNameResourseId;
    }

    /**
     * Can set GroupItems with yourself.
     *
     * @param items the new items
     */
    public void setItems(List<GroupItem> items) {
        // The given list becomes the live list, so a later initData clears it in place. It must
        // therefore be mutable.
        this.items = items;
    }

    /**
     * clears the items and uses GroupDataInitStrategy to initialize them.
     */
    public void initData() {
        // Items are cleared even when no strategy is set, which leaves the group empty.
        items.clear();
        if (strategy != null) {
            strategy.initData(context);
        }
    }

    /**
     * change data init strategy
     *
     * @param strategy the new strategy
     */
    public void changeDataInitStrategy(GroupDataInitStrategy strategy) {
        this.strategy = strategy;
    }

    public static abstract class GroupDataInitStrategy {
        private Group group;
        protected GroupDataInitStrategy(Group group){
            this.group = group;
        }
        protected Group getGroup() {
            return group;
        }

        /**
         * to prepare Group's subItems(GroupItems), manipulate group.getItems to add GroupItem which initialized
         *
         * @param ctx application context
         */
        protected abstract void initData(Context ctx);
    }

}
