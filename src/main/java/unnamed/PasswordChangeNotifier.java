/*
 * Holds ChannelListener observers in an ArrayList and, on notifyPasswordChanged, calls
 * onChannelChanged on each in insertion order with the same index.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class PasswordChangeNotifier {
    private static final String logTag = PasswordChangeNotifier.class.getSimpleName();
    private ArrayList<ChannelListener> observers = new ArrayList<ChannelListener>();
    private Context context;

    public PasswordChangeNotifier(Context context) {
        this.context = context;
    }

    public void clearObservers() {
        // Removes from the end, so no removal has to shift elements.
        for (int i = observers.size() - 1; i >= 0; i--) {
            observers.remove(i);
        }
    }

    public void notifyPasswordChanged(int index) {
        Log.d(logTag, "notify password changed to observer fragment");
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).onChannelChanged(index);
        }
    }

    public void addObserver(ChannelListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice; removeObserver drops
        // only its first occurrence.
        observers.add(listener);
        Log.d(logTag, "password changed event listener size = " + observers.size());
    }

    public void removeObserver(ChannelListener listener) {
        observers.remove(listener);
    }
}
