/*
 * Single-method callback that receives a selected int value.
 */
package unnamed;

public interface ValueSelectListener {
    void onValueSelected(int value);
}
