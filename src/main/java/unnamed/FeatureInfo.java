/*
 * Mutable holder for one feature entry: rank, score, title, label and a list of item strings. The
 * constructor creates the list empty rather than null, and because there is no setter for it,
 * callers add items through the reference getItems returns.
 */
package unnamed;

import java.util.ArrayList;

public class FeatureInfo {
    int rank;
    int score;
    String title;
    String label;
    ArrayList<String> items;

    public FeatureInfo(){
        this.items = new ArrayList<String>();
    }

    public String getLabel() {
        return label;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ArrayList<String> getItems() {
        return items;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }
}
