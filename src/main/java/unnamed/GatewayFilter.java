/*
 * Narrows the discovered gateways to those whose model name appears in a given list.
 * filterGatewayProfiles triggers a search through the registry's device manager and reads the
 * resulting list. It collects matching positions in matchedIndexes, builds the filtered list, then
 * publishes it to the static AppState.gatewayProfiles, which is also what it returns.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;

import com.telvetor.android.jni.model.GatewayProfile;

import java.util.ArrayList;

public class GatewayFilter {

    ArrayList<GatewayProfile> gatewayProfiles = new ArrayList<>();

    private Activity activity;

    private ControllerRegistry gatewayController;

    private DeviceProfileListener profileListener;

    private ArrayList<Integer> matchedIndexes = new ArrayList<>();

    private static final String TAG = GatewayFilter.class.getSimpleName();

    public GatewayFilter(Activity activity, DeviceProfileListener profileListener, ControllerRegistry registry) {

        this.activity = activity;

        this.profileListener = profileListener;

        this.gatewayController = registry;
    }

    public ArrayList<GatewayProfile> filterGatewayProfiles(ArrayList<String> modelNames) {

        // If AppState still holds the list this method stored last time, that list is the same
        // object as this field, so clearing here empties it too.
        if (gatewayProfiles != null) {

            gatewayProfiles.clear();
        }

        matchedIndexes.clear();

        if (gatewayController != null) {

            gatewayController.getDeviceManager().searchGateways();

            gatewayProfiles = gatewayController.getDeviceManager().getGatewayList();

            if (gatewayProfiles != null) {

                for (int profileIndex = 0; profileIndex < gatewayProfiles.size(); profileIndex++) {

                    Log.d(TAG, "Gateway Profile Model Name = " + gatewayProfiles.get(profileIndex).getModelName());
                }

                // Output follows modelNames order, then gateway order, and a repeated name repeats
                // its matches: names [A, B] over gateways [B, A, A] give indexes [1, 2, 0], so [A,
                // A, B]. modelNames must not be null.
                for (int matchIndex = 0; matchIndex < modelNames.size(); matchIndex++) {

                    for (int gwProfileIndex = 0; gwProfileIndex < gatewayProfiles.size(); gwProfileIndex++) {

                        if (modelNames.get(matchIndex).equals(gatewayProfiles.get(gwProfileIndex).getModelName())) {

                            matchedIndexes.add(gwProfileIndex);
                        }
                    }
                }

                Log.d(TAG, "match index size = " + matchedIndexes.size());

                ArrayList<GatewayProfile> matchGatewayProfiles = new ArrayList<GatewayProfile>();

                for (int index = 0; index < matchedIndexes.size(); index++) {

                    matchGatewayProfiles.add(gatewayProfiles.get(matchedIndexes.get(index)));
                }

                Log.d(TAG, "match gateway profile array list size = " + matchGatewayProfiles.size());

                gatewayProfiles = matchGatewayProfiles;

                Log.d(TAG, "Filter Gateway profile size = " + gatewayProfiles.size());

                AppState.gatewayProfiles = gatewayProfiles;
            }
        }
        // With no registry or a null gateway list, nothing is published and the earlier AppState
        // value is returned.
        return AppState.gatewayProfiles;
    }

}
