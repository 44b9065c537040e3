/*
 * Stand-in for android.databinding.ObservableArrayList of the data-binding runtime
 * (com.android.databinding:library, not served): an ArrayList that tells its list callbacks
 * about each change.
 */
package android.databinding;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Unlike the data-binding library's ObservableArrayList, which also reports remove(Object), addAll
 * at an index and removeRange, this stub overrides none of these, so those calls change the list
 * without telling any callback.
 */
public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {
    private transient CallbackRegistry<OnListChangedCallback, ObservableList<T>, int[]> listeners;

    @Override
    public void addOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback) {
        if (listeners == null) {
            listeners = new CallbackRegistry<>(new CallbackRegistry.NotifierCallback<OnListChangedCallback, ObservableList<T>, int[]>() {
                @SuppressWarnings("unchecked")
                @Override
                public void onNotifyCallback(OnListChangedCallback callback, ObservableList<T> sender, int kind, int[] range) {
                    switch (kind) {
                        case 1:
                            callback.onItemRangeChanged(sender, range[0], range[1]);
                            break;
                        case 2:
                            callback.onItemRangeInserted(sender, range[0], range[1]);
                            break;
                        case 3:
                            callback.onItemRangeRemoved(sender, range[0], range[1]);
                            break;
                        default:
                            callback.onChanged(sender);
                            break;
                    }
                }
            });
        }
        listeners.add(callback);
    }

    @Override
    public void removeOnListChangedCallback(OnListChangedCallback<? extends ObservableList<T>> callback) {
        if (listeners != null) {
            listeners.remove(callback);
        }
    }

    private void notify(int kind, int start, int count) {
        if (listeners != null) {
            listeners.notifyCallbacks(this, kind, new int[] {start, count});
        }
    }

    @Override
    public boolean add(T object) {
        super.add(object);
        notify(2, size() - 1, 1);
        return true;
    }

    @Override
    public void add(int index, T object) {
        super.add(index, object);
        notify(2, index, 1);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        int oldSize = size();
        boolean added = super.addAll(collection);
        if (added) {
            notify(2, oldSize, size() - oldSize);
        }
        return added;
    }

    @Override
    public void clear() {
        int oldSize = size();
        super.clear();
        if (oldSize != 0) {
            notify(3, 0, oldSize);
        }
    }

    @Override
    public T remove(int index) {
        T value = super.remove(index);
        notify(3, index, 1);
        return value;
    }

    @Override
    public T set(int index, T object) {
        T value = super.set(index, object);
        notify(1, index, 1);
        return value;
    }

}
