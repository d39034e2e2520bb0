/*
 * Keeps every drop-down menu it creates in one list, so an item can be found by id across all of
 * them and one click listener can be given to all. addDropDownMenu builds a DropDownMenu, which
 * makes its button show the popup, and returns it so its label can be changed later with setTitle.
 * Call order matters: setOnMenuItemClickListener reaches only the menus already added, and later
 * menus do not get the stored listener.
 */
package gn.com.android.backuprestore;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down menus opened from buttons: each added button shows its menu under it when pressed.
 * The menus are inflated when they are added, so their items can be looked up at once.
 */
public class CustomMenu {
    private Context mContext;
    /**
     * Also the search order of findMenuItem: when two menus hold the same id, the item from the
     * menu added first is returned.
     */
    private List<DropDownMenu> mMenus = new ArrayList<DropDownMenu>();
    private PopupMenu.OnMenuItemClickListener mListener;

    public CustomMenu(Context context) {
        mContext = context;
    }

    public DropDownMenu addDropDownMenu(Button anchor, int menuRes) {
        // The DropDownMenu constructor replaces any click listener the anchor button already had.
        DropDownMenu menu = new DropDownMenu(mContext, anchor, menuRes);
        mMenus.add(menu);
        return menu;
    }

    public MenuItem findMenuItem(int id) {
        for (DropDownMenu menu : mMenus) {
            MenuItem item = menu.mPopupMenu.getMenu().findItem(id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Applies to every menu added so far.
     */
    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener listener) {
        mListener = listener;
        for (DropDownMenu menu : mMenus) {
            menu.mPopupMenu.setOnMenuItemClickListener(mListener);
        }
    }

    public static class DropDownMenu {
        private Button mButton;
        private PopupMenu mPopupMenu;

        DropDownMenu(Context context, Button button, int menuRes) {
            mButton = button;
            mPopupMenu = new PopupMenu(context, button);
            // Inflating into the popup's own menu right away is what lets findMenuItem see these
            // items before the popup is first shown.
            mPopupMenu.getMenuInflater().inflate(menuRes, mPopupMenu.getMenu());
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupMenu.show();
                }
            });
        }

        /**
         * Only the button label changes; the popup items stay as they were inflated.
         */
        public void setTitle(String title) {
            mButton.setText(title);
        }
    }
}
