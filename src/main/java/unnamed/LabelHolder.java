/*
 * Mutable holder for a single label string, which is null until setLabel is called.
 */
package unnamed;

public class LabelHolder {
    String label;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
