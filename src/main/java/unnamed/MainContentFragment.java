package unnamed;

import android.app.Fragment;

/**
 * The tablet's empty first content, replaced by flow selection as soon as the data is loaded.
 */
public class MainContentFragment extends Fragment {
}
