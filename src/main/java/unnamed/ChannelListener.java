/*
 * Single-method callback that receives a newly selected channel value as an int.
 */
package unnamed;

public interface ChannelListener {

    void onChannelChanged(int selected);
}
