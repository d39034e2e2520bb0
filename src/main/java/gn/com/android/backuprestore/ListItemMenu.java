/*
 * Subclass that passes its context to CustomMenu and adds no behaviour of its own.
 */
package gn.com.android.backuprestore;

import android.content.Context;

/**
 * The drop-down menu of a preference row; the same thing as {@link CustomMenu}.
 */
public class ListItemMenu extends CustomMenu {
    public ListItemMenu(Context context) {
        super(context);
    }
}
