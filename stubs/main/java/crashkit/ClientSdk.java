/*
 * Stand-in for the crash-report kit, which is not rebuilt here: init only records that it ran.
 */
package crashkit;

import android.content.Context;
import android.util.Log;

public class ClientSdk {
    public static void init(Context context, ClientOptions options) {
        Log.i("ClientSdk", "crash reporting " + (options.config.flag ? "on" : "off"));
    }
}
