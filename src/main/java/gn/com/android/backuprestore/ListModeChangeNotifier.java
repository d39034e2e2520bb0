package gn.com.android.backuprestore;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is used for activity to update UI when control panel UI changed.
 * If you want a sub-activity to update UI when user clicked the button in
 * control panel, you should implement modeChange() method and then call
 * registerObserver() method.
 */
public class ListModeChangeNotifier {

    private static ListModeChangeNotifier instance;
    /**
     * A set, so an observer registered twice is still called once per change.
     */
    private Set<ModeChangeObserver> observers = new HashSet<ModeChangeObserver>();

    private ListModeChangeNotifier() {

    }

    public static ListModeChangeNotifier getInstance() {
        if (instance == null) {
            instance = new ListModeChangeNotifier();
        }
        return instance;
    }

    /**
     * Observers must not register or unregister inside modeChange, since changing the HashSet
     * during iteration throws ConcurrentModificationException.
     */
    public void modeChange(boolean mode) {
        for (ModeChangeObserver observer : observers) {
            observer.modeChange(mode);
        }
    }

    public void registerObserver(ModeChangeObserver observer) {
        observers.add(observer);
    }

    public void unRegisterObserver(ModeChangeObserver observer) {
        observers.remove(observer);
    }

    public interface ModeChangeObserver {
        void modeChange(boolean mode);
    }
}
