package unnamed;

import android.support.v4.app.DialogFragment;

/**
 * The tablet's dialogs. The host calls onBackPressed on the one that is showing; by default it
 * does nothing.
 */
public class BaseDialogFragment extends DialogFragment {

    public void onBackPressed() {
    }
}
