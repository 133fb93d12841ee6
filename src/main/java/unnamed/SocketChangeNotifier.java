/*
 * Holds DurationListener observers and, on notifySocketChanged, calls onDurationChanged on each in
 * insertion order with the given index.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class SocketChangeNotifier {
    private static final String logTag = SocketChangeNotifier.class.getSimpleName();
    private ArrayList<DurationListener> observers = new ArrayList<DurationListener>();
    private Context context;

    public SocketChangeNotifier(Context context) {
        this.context = context;
    }

    public void notifySocketChanged(int index) {
        Log.d(logTag, "notify socket changed to observer fragment");
        for (int i = 0; i < observers.size(); i++) {
            observers.get(i).onDurationChanged(index);
        }
    }

    public void addObserver(DurationListener listener) {
        // Duplicates are kept and each copy is notified; removeObserver removes only the first
        // match.
        observers.add(listener);
        Log.d(logTag, "socket changed event listener size = " + observers.size());
    }

    public void removeObserver(DurationListener listener) {
        observers.remove(listener);
    }
}
