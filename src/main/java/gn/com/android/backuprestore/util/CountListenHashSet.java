/*
 * A HashSet that reports its element count to one registered listener after each add, addAll,
 * remove, removeAll and clear. Each override runs the HashSet operation first and then passes
 * size() to the listener, so the listener sees the count after the change. A call that changes
 * nothing, such as adding a duplicate, still fires with the unchanged count.
 */
package gn.com.android.backuprestore.util;

import java.util.Collection;
import java.util.HashSet;

public class CountListenHashSet<T> extends HashSet<T> {
    private static final long serialVersionUID = 1L;

    private OnSetCountChangeListener listener;

    @Override
    public boolean add(T object) {
        boolean ret = super.add(object);
        callListener();
        return ret;
    }

    @Override
    public void clear() {
        super.clear();
        callListener();
    }

    @Override
    public boolean remove(Object object) {
        boolean ret = super.remove(object);
        callListener();
        return ret;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean ret = super.removeAll(collection);
        callListener();
        return ret;
    }

    @Override
    public boolean addAll(Collection<? extends T> ts) {
        boolean ret = super.addAll(ts);
        callListener();
        return ret;
    }

    public void addOnSetCountChangeListener(OnSetCountChangeListener l) {
        // Replaces any earlier listener; passing null stops notifications.
        listener = l;
    }

    public interface OnSetCountChangeListener {
        public void onSetCountChange(int count);
    }

    private void callListener() {
        if (listener != null) {
            listener.onSetCountChange(size());
        }
    }
}
