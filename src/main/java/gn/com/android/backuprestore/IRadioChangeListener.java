/*
 * Callback with no arguments, used to signal that a choice has changed.
 */
package gn.com.android.backuprestore;

public interface IRadioChangeListener {
	void notifyChange();
}
