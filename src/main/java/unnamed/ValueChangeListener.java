/*
 * Callback contract: implementers receive one changed int value per call.
 */
package unnamed;

public interface ValueChangeListener {

    public void onValueChanged(int changedValue);

}
