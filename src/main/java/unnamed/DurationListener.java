/*
 * Single-method callback that receives a newly selected duration value as an int.
 */
package unnamed;

public interface DurationListener {
    void onDurationChanged(int selected);
}
