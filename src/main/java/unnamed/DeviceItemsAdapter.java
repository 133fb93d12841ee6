/*
 * Shows device groups in a ViewPager, one group per page, with each page holding ten fixed device
 * slots. instantiateItem calls createPageView, which inflates the page, stores the ten slots'
 * widgets into the shared per-slot arrays and hides them; bindDeviceItems then fills slot i from
 * the group's profile i. Binding picks backgrounds, device-type pictures, WiFi signal icons,
 * blocked and unauthorized markers and names. It also sets master or member badges, found by
 * matching each profile's MAC against networkGroups. The arrays hold only the widgets of the page
 * created most recently, so a page must be bound right after it is created, before any other page
 * is. Taps on a slot go to the DeviceProfileListener supplied by the owning activity.
 */
package unnamed;

import android.app.Fragment;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.MainActivity;
import com.telvetor.oneconnect.PhoneMainActivity;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;
import android.support.v4.view.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

/**
 * Implementing IconPagerAdapter lets a page indicator pair with this pager, and getCount sets how
 * many pages both the pager and the indicator show.
 */
public class DeviceItemsAdapter extends PagerAdapter implements IconPagerAdapter {
    Fragment fragment;
    private MainActivity mainActivity;
    private PhoneMainActivity phoneActivity;
    private Context context;
    /**
     * One inner list per page, and page p binds the list at index p. Each inner list can hold at
     * most ten profiles, because bindDeviceItems uses the profile index directly as an index into
     * the ten-element slot arrays.
     */
    private ArrayList<List<EndDeviceProfile>> deviceGroups = new ArrayList<>();
    /**
     * Passed unchanged to the listener on every tap; it is never used to fill slots.
     */
    private ArrayList<EndDeviceProfile> devices = new ArrayList<>();
    /**
     * Looked up by MAC during binding. A profile whose MAC equals a group's title gets the master
     * badge, and a profile whose MAC is in the group's items gets the member badge. The group's
     * score picks the badge image in both cases.
     */
    private ArrayList<FeatureInfo> networkGroups = new ArrayList<>();
    /**
     * Receives slot taps. It is set from whichever activity the constructor received, so that
     * activity must implement DeviceProfileListener.
     */
    private DeviceProfileListener itemListener;

    private static final String TAG = DeviceItemsAdapter.class.getSimpleName();

    private String machineSettingKey = "machine_setting";
    private String deviceNameKey = "device_name";
    private String devicePicKey = "device_pic";

    LayoutInflater inflater;
    /**
     * Per-slot widget arrays: index i holds the widget for slot i+1 of the page most recently
     * built by createPageView. Each createPageView call overwrites every entry, so earlier pages'
     * widgets are no longer reachable through them.
     */
    View[] deviceLayouts = new View[10];
    ImageView[] deviceBackgrounds = new ImageView[10];
    ImageView[] masterBackgrounds = new ImageView[10];
    ImageView[] slaveBackgrounds = new ImageView[10];
    ImageView[] blockedIcons = new ImageView[10];
    ImageView[] devicePictures = new ImageView[10];
    ImageView[] signalStrengthPictures = new ImageView[10];
    ImageView[] unauthorizedPictures = new ImageView[10];

    TextView[] deviceNameTexts = new TextView[10];
    TextView[] masterCountTexts = new TextView[10];

    String[] deviceNames = new String[10];

    /**
     * Keeps the caller's lists by reference rather than copying them, so later changes to them
     * show up when pages are rebuilt. phoneActivity stays null when this constructor is used.
     */
    public DeviceItemsAdapter(Fragment fragment, MainActivity mainActivity, Context context, ArrayList<List<EndDeviceProfile>> deviceGroups,
                              ArrayList<EndDeviceProfile> devices, ArrayList<FeatureInfo> networkGroups) {
        this.fragment = fragment;
        this.mainActivity = mainActivity;
        this.context = context;

        this.deviceGroups = deviceGroups;
        this.devices = devices;
        this.networkGroups = networkGroups;

        // The assignment requires MainActivity to be a DeviceProfileListener; slot taps are then
        // forwarded to the main activity.
        this.itemListener = mainActivity;
    }

    /**
     * Same as the other constructor but for the phone activity; mainActivity stays null here, and
     * taps go to the phone activity.
     */
    public DeviceItemsAdapter(Fragment fragment, PhoneMainActivity phoneActivity, Context context, ArrayList<List<EndDeviceProfile>> deviceGroups,
                              ArrayList<EndDeviceProfile> devices, ArrayList<FeatureInfo> networkGroups) {
        this.fragment = fragment;
        this.phoneActivity = phoneActivity;
        this.context = context;

        this.deviceGroups = deviceGroups;
        this.devices = devices;
        this.networkGroups = networkGroups;

        this.itemListener = phoneActivity;
    }

    protected static final int[] WIFI_ICONS = new int[]{
            R.drawable.icon_wifi_2,
    };

    /**
     * Fills slot i from profiles.get(i) for each profile, using the widgets createPageView last
     * stored, so it must run right after createPageView for the same page. An empty list leaves
     * every slot as createPageView hid it. More than ten profiles would index past the ten-element
     * arrays.
     */
    private void bindDeviceItems(final List<EndDeviceProfile> profiles) {

        for (int i = 0; i < profiles.size(); i++) {
            // The background image depends only on whether the capability type is L2Device. The
            // firmware-update flag, read at bind time, decides only whether the unauthorized
            // marker can appear, and only for an L2Device whose auto-config approve value is 0.
            // For example, with the flag set and approve 0 the marker shows; with approve 1, or
            // with the flag clear, it is hidden.
            if (AppState.isFirmwareUpdating) {
                // The comparison ignores case, so a capability type of l2device is treated the
                // same as L2Device.
                if (profiles.get(i).getCapabilityType().equalsIgnoreCase("L2Device")) {
                    Log.d(TAG, "Wi Fi Auto Config Approve Status = " + profiles.get(i).getWiFiAutoConfigApprove());
                    if (profiles.get(i).getWiFiAutoConfigApprove() == 0) {
                        unauthorizedPictures[i].setVisibility(View.VISIBLE);
                        deviceBackgrounds[i].setImageResource(R.drawable.home_device_bg_telvetor);
                    } else {
                        unauthorizedPictures[i].setVisibility(View.GONE);
                        deviceBackgrounds[i].setImageResource(R.drawable.home_device_bg_telvetor);
                    }
                } else {
                    unauthorizedPictures[i].setVisibility(View.GONE);
                    deviceBackgrounds[i].setImageResource(R.drawable.home_device_bg_others);
                }
            } else {
                if (profiles.get(i).getCapabilityType().equalsIgnoreCase("L2Device")) {
                    unauthorizedPictures[i].setVisibility(View.GONE);
                    deviceBackgrounds[i].setImageResource(R.drawable.home_device_bg_telvetor);
                } else {
                    unauthorizedPictures[i].setVisibility(View.GONE);
                    deviceBackgrounds[i].setImageResource(R.drawable.home_device_bg_others);
                }
            }

            // host type 0 is the local host: its slot stays hidden
            if (profiles.get(i).getHostType() == 0) {
                // Only the slot's outer layout and its blocked icon are hidden here. The signal,
                // blocking, name and badge steps below still run for this slot, and the blocking
                // check can make the blocked icon visible again.
                deviceLayouts[i].setVisibility(View.GONE);
                blockedIcons[i].setVisibility(View.GONE);
            } else {
                // Maps host type to the device picture, which is set as the view's background
                // rather than its image. Types 1 to 12 each have their own drawable; any other
                // value, such as 13 or a negative number, falls back to the PC picture used for
                // type 1.
                switch (profiles.get(i).getHostType()) {
                    case 1:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_pc);
                        break;
                    case 2:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_nb);
                        break;
                    case 3:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_ap);
                        break;
                    case 4:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_nas);
                        break;
                    case 5:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_pla);
                        break;
                    case 6:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_repeater);
                        break;
                    case 7:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_smartphone);
                        break;
                    case 8:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_others);
                        break;
                    case 9:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_pad);
                        break;
                    case 10:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_router);
                        break;
                    case 11:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_watch);
                        break;
                    case 12:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_game);
                        break;
                    default:
                        devicePictures[i].setBackgroundResource(R.drawable.home_device_pc);
                        break;
                }

                // Only slots with a non-zero host type have their background and picture made
                // visible; otherwise they stay hidden as createPageView left them.
                deviceBackgrounds[i].setVisibility(View.VISIBLE);
                devicePictures[i].setVisibility(View.VISIBLE);

                // An anonymous class can capture only a final or effectively final local, and i
                // changes on each pass. This copy therefore fixes the slot index that each
                // listener below uses.
                final int position = i;

                // A tap sends the listener this slot's profile, its index within the page's group
                // (not within devices) and the full devices list. AppState.isFirstRun is checked
                // when the tap happens, not at bind time, and while it is set taps do nothing.
                deviceBackgrounds[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppState.isFirstRun) {
                            itemListener.updateDevice(profiles.get(position), position, devices);
                        }
                    }
                });

                // Same forwarding as the background, so a tap on either the picture or the
                // background opens the same profile.
                devicePictures[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!AppState.isFirstRun) {
                            itemListener.updateDevice(profiles.get(position), position, devices);
                        }
                    }
                });
            }

            // ConnectionType is read as a public field and matched with a case-sensitive contains,
            // so any connection type that includes the text WiFi gets a visible signal icon.
            if (profiles.get(i).ConnectionType.contains("WiFi")) {
                this.signalStrengthPictures[i].setVisibility(View.VISIBLE);
                // Signal levels map in pairs: 0 and 1 give icon_wifi_1, 2 and 3 give icon_wifi_2,
                // and 4 and 5 give icon_wifi_3. Any other value, including a negative one, also
                // gives icon_wifi_3. For example, strength 3 shows icon_wifi_2.
                switch(profiles.get(i).getSignalStrength()) {
                    case 0:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_1);
                        break;
                    case 1:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_1);
                        break;
                    case 2:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_2);
                        break;
                    case 3:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_2);
                        break;
                    case 4:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_3);
                        break;
                    case 5:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_3);
                        break;
                    default:
                        this.signalStrengthPictures[i].setImageResource(R.drawable.icon_wifi_3);
                        break;
                }
            } else {
                // Resource 0 clears the image. Visibility is left unchanged, so the icon stays
                // hidden as createPageView set it.
                this.signalStrengthPictures[i].setImageResource(0);
            }

            // The comparison with Blocking is exact and case-sensitive, so any other value,
            // including a different casing, hides the icon. This check also runs for host type 0,
            // so it can show the icon that the host-type branch hid.
            if (profiles.get(i).getBlocking().equals("Blocking")) {
                blockedIcons[i].setVisibility(View.VISIBLE);
            } else {
                blockedIcons [i].setVisibility(View.GONE);
            }

            // The name is shown for every profile, and the user-defined name takes priority; when
            // that name is null or empty, getName() is shown instead.
            deviceNameTexts[i].setVisibility(View.VISIBLE);
            if (profiles.get(i).getUserDefineName() == null || profiles.get(i).getUserDefineName().isEmpty()) {
                deviceNameTexts[i].setText(profiles.get(i).getName());
            } else {
                deviceNameTexts[i].setText(profiles.get(i).getUserDefineName());
            }

            // Every network group is scanned for this profile and the loop never stops early. If a
            // MAC matches several groups, the last matching group therefore decides each badge.
            // MACs are compared without regard to case.
            for (int j = 0; j < networkGroups.size(); j++) {
                // Member check: the profile's MAC appears among this group's items.
                for (int k = 0; k < networkGroups.get(j).getItems().size(); k++) {
                    if (profiles.get(i).getMAC().equalsIgnoreCase(networkGroups.get(j).getItems().get(k))) {
                        // Score 0 hides the member badge. Scores 1 to 10 show home_device_s01 to
                        // home_device_s10, and any other score shows home_device_s01. For example,
                        // a group with score 4 gives each member home_device_s04.
                        switch (networkGroups.get(j).getScore()) {
                            case 0:
                                slaveBackgrounds[i].setVisibility(View.GONE);
                                break;
                            case 1:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s01);
                                break;
                            case 2:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s02);
                                break;
                            case 3:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s03);
                                break;
                            case 4:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s04);
                                break;
                            case 5:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s05);
                                break;
                            case 6:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s06);
                                break;
                            case 7:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s07);
                                break;
                            case 8:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s08);
                                break;
                            case 9:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s09);
                                break;
                            case 10:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s10);
                                break;
                            default:
                                slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s01);
                                break;
                        }
                    }
                }

                // Master check: the profile's MAC equals the group's title and the group has at
                // least one item, so a group with no items gives no master badge. A profile can be
                // master of one group and a member of another, and then shows both badges.
                if (profiles.get(i).getMAC().equalsIgnoreCase(networkGroups.get(j).getTitle()) && networkGroups.get(j).getItems().size() > 0) {
                    Log.d(TAG, "master device name = " + networkGroups.get(j).getLabel());
                    // The score picks the master image in the same way as the member badge, and
                    // the count text is the group's item count. For example, score 2 with three
                    // items shows home_device_m02 and the text 3. Score 0 clears and hides both
                    // the image and the count.
                    switch (networkGroups.get(j).getScore()) {
                        case 0:
                            masterBackgrounds[i].setBackgroundResource(0);
                            masterCountTexts[i].setText("");
                            masterBackgrounds[i].setVisibility(View.GONE);
                            masterCountTexts[i].setVisibility(View.GONE);
                            break;
                        case 1:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m01);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m02);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m03);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m04);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m05);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m06);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 7:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m07);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m08);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 9:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m09);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        case 10:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m10);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                        default:
                            masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m01);
                            masterCountTexts[i].setText(String.valueOf(networkGroups.get(j).getItems().size()));
                            masterBackgrounds[i].setVisibility(View.VISIBLE);
                            masterCountTexts[i].setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Inflates a fresh page using the container for layout parameters but does not attach it,
     * because instantiateItem adds the page itself only when there are groups to show. It then
     * looks up all ten slots and stores their widgets in the shared arrays, replacing those of any
     * earlier page.
     */
    private View createPageView(ViewGroup container) {
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adapter_device_item, container, false);

        // Slot index i maps to ids ending in i+1. Each cast requires that id to exist in
        // adapter_device_item with the matching widget type.
        deviceLayouts[0] = (RelativeLayout) view.findViewById(R.id.device_layout_1);
        deviceLayouts[1] = (RelativeLayout) view.findViewById(R.id.device_layout_2);
        deviceLayouts[2] = (RelativeLayout) view.findViewById(R.id.device_layout_3);
        deviceLayouts[3] = (RelativeLayout) view.findViewById(R.id.device_layout_4);
        deviceLayouts[4] = (RelativeLayout) view.findViewById(R.id.device_layout_5);
        deviceLayouts[5] = (RelativeLayout) view.findViewById(R.id.device_layout_6);
        deviceLayouts[6] = (RelativeLayout) view.findViewById(R.id.device_layout_7);
        deviceLayouts[7] = (RelativeLayout) view.findViewById(R.id.device_layout_8);
        deviceLayouts[8] = (RelativeLayout) view.findViewById(R.id.device_layout_9);
        deviceLayouts[9] = (RelativeLayout) view.findViewById(R.id.device_layout_10);

        deviceBackgrounds[0] = (ImageView) view.findViewById(R.id.device_bg_1);
        deviceBackgrounds[1] = (ImageView) view.findViewById(R.id.device_bg_2);
        deviceBackgrounds[2] = (ImageView) view.findViewById(R.id.device_bg_3);
        deviceBackgrounds[3] = (ImageView) view.findViewById(R.id.device_bg_4);
        deviceBackgrounds[4] = (ImageView) view.findViewById(R.id.device_bg_5);
        deviceBackgrounds[5] = (ImageView) view.findViewById(R.id.device_bg_6);
        deviceBackgrounds[6] = (ImageView) view.findViewById(R.id.device_bg_7);
        deviceBackgrounds[7] = (ImageView) view.findViewById(R.id.device_bg_8);
        deviceBackgrounds[8] = (ImageView) view.findViewById(R.id.device_bg_9);
        deviceBackgrounds[9] = (ImageView) view.findViewById(R.id.device_bg_10);

        masterBackgrounds[0] = (ImageView) view.findViewById(R.id.device_master_bg_1);
        masterBackgrounds[1] = (ImageView) view.findViewById(R.id.device_master_bg_2);
        masterBackgrounds[2] = (ImageView) view.findViewById(R.id.device_master_bg_3);
        masterBackgrounds[3] = (ImageView) view.findViewById(R.id.device_master_bg_4);
        masterBackgrounds[4] = (ImageView) view.findViewById(R.id.device_master_bg_5);
        masterBackgrounds[5] = (ImageView) view.findViewById(R.id.device_master_bg_6);
        masterBackgrounds[6] = (ImageView) view.findViewById(R.id.device_master_bg_7);
        masterBackgrounds[7] = (ImageView) view.findViewById(R.id.device_master_bg_8);
        masterBackgrounds[8] = (ImageView) view.findViewById(R.id.device_master_bg_9);
        masterBackgrounds[9] = (ImageView) view.findViewById(R.id.device_master_bg_10);

        slaveBackgrounds[0] = (ImageView) view.findViewById(R.id.device_slave_bg_1);
        slaveBackgrounds[1] = (ImageView) view.findViewById(R.id.device_slave_bg_2);
        slaveBackgrounds[2] = (ImageView) view.findViewById(R.id.device_slave_bg_3);
        slaveBackgrounds[3] = (ImageView) view.findViewById(R.id.device_slave_bg_4);
        slaveBackgrounds[4] = (ImageView) view.findViewById(R.id.device_slave_bg_5);
        slaveBackgrounds[5] = (ImageView) view.findViewById(R.id.device_slave_bg_6);
        slaveBackgrounds[6] = (ImageView) view.findViewById(R.id.device_slave_bg_7);
        slaveBackgrounds[7] = (ImageView) view.findViewById(R.id.device_slave_bg_8);
        slaveBackgrounds[8] = (ImageView) view.findViewById(R.id.device_slave_bg_9);
        slaveBackgrounds[9] = (ImageView) view.findViewById(R.id.device_slave_bg_10);

        unauthorizedPictures[0] = (ImageView) view.findViewById(R.id.unauthorized_picture_1);
        unauthorizedPictures[1] = (ImageView) view.findViewById(R.id.unauthorized_picture_2);
        unauthorizedPictures[2] = (ImageView) view.findViewById(R.id.unauthorized_picture_3);
        unauthorizedPictures[3] = (ImageView) view.findViewById(R.id.unauthorized_picture_4);
        unauthorizedPictures[4] = (ImageView) view.findViewById(R.id.unauthorized_picture_5);
        unauthorizedPictures[5] = (ImageView) view.findViewById(R.id.unauthorized_picture_6);
        unauthorizedPictures[6] = (ImageView) view.findViewById(R.id.unauthorized_picture_7);
        unauthorizedPictures[7] = (ImageView) view.findViewById(R.id.unauthorized_picture_8);
        unauthorizedPictures[8] = (ImageView) view.findViewById(R.id.unauthorized_picture_9);
        unauthorizedPictures[9] = (ImageView) view.findViewById(R.id.unauthorized_picture_10);

        masterCountTexts[0] = (TextView) view.findViewById(R.id.device_master_count_1);
        masterCountTexts[1] = (TextView) view.findViewById(R.id.device_master_count_2);
        masterCountTexts[2] = (TextView) view.findViewById(R.id.device_master_count_3);
        masterCountTexts[3] = (TextView) view.findViewById(R.id.device_master_count_4);
        masterCountTexts[4] = (TextView) view.findViewById(R.id.device_master_count_5);
        masterCountTexts[5] = (TextView) view.findViewById(R.id.device_master_count_6);
        masterCountTexts[6] = (TextView) view.findViewById(R.id.device_master_count_7);
        masterCountTexts[7] = (TextView) view.findViewById(R.id.device_master_count_8);
        masterCountTexts[8] = (TextView) view.findViewById(R.id.device_master_count_9);
        masterCountTexts[9] = (TextView) view.findViewById(R.id.device_master_count_10);

        blockedIcons[0] = (ImageView) view.findViewById(R.id.device_blocked_1);
        blockedIcons[1] = (ImageView) view.findViewById(R.id.device_blocked_2);
        blockedIcons[2] = (ImageView) view.findViewById(R.id.device_blocked_3);
        blockedIcons[3] = (ImageView) view.findViewById(R.id.device_blocked_4);
        blockedIcons[4] = (ImageView) view.findViewById(R.id.device_blocked_5);
        blockedIcons[5] = (ImageView) view.findViewById(R.id.device_blocked_6);
        blockedIcons[6] = (ImageView) view.findViewById(R.id.device_blocked_7);
        blockedIcons[7] = (ImageView) view.findViewById(R.id.device_blocked_8);
        blockedIcons[8] = (ImageView) view.findViewById(R.id.device_blocked_9);
        blockedIcons[9] = (ImageView) view.findViewById(R.id.device_blocked_10);

        devicePictures[0] = (ImageView) view.findViewById(R.id.device_picture_1);
        devicePictures[1] = (ImageView) view.findViewById(R.id.device_picture_2);
        devicePictures[2] = (ImageView) view.findViewById(R.id.device_picture_3);
        devicePictures[3] = (ImageView) view.findViewById(R.id.device_picture_4);
        devicePictures[4] = (ImageView) view.findViewById(R.id.device_picture_5);
        devicePictures[5] = (ImageView) view.findViewById(R.id.device_picture_6);
        devicePictures[6] = (ImageView) view.findViewById(R.id.device_picture_7);
        devicePictures[7] = (ImageView) view.findViewById(R.id.device_picture_8);
        devicePictures[8] = (ImageView) view.findViewById(R.id.device_picture_9);
        devicePictures[9] = (ImageView) view.findViewById(R.id.device_picture_10);

        signalStrengthPictures[0] = (ImageView) view.findViewById(R.id.signal_strength_picture_1);
        signalStrengthPictures[1] = (ImageView) view.findViewById(R.id.signal_strength_picture_2);
        signalStrengthPictures[2] = (ImageView) view.findViewById(R.id.signal_strength_picture_3);
        signalStrengthPictures[3] = (ImageView) view.findViewById(R.id.signal_strength_picture_4);
        signalStrengthPictures[4] = (ImageView) view.findViewById(R.id.signal_strength_picture_5);
        signalStrengthPictures[5] = (ImageView) view.findViewById(R.id.signal_strength_picture_6);
        signalStrengthPictures[6] = (ImageView) view.findViewById(R.id.signal_strength_picture_7);
        signalStrengthPictures[7] = (ImageView) view.findViewById(R.id.signal_strength_picture_8);
        signalStrengthPictures[8] = (ImageView) view.findViewById(R.id.signal_strength_picture_9);
        signalStrengthPictures[9] = (ImageView) view.findViewById(R.id.signal_strength_picture_10);

        deviceNameTexts[0] = (TextView) view.findViewById(R.id.device_text_1);
        deviceNameTexts[1] = (TextView) view.findViewById(R.id.device_text_2);
        deviceNameTexts[2] = (TextView) view.findViewById(R.id.device_text_3);
        deviceNameTexts[3] = (TextView) view.findViewById(R.id.device_text_4);
        deviceNameTexts[4] = (TextView) view.findViewById(R.id.device_text_5);
        deviceNameTexts[5] = (TextView) view.findViewById(R.id.device_text_6);
        deviceNameTexts[6] = (TextView) view.findViewById(R.id.device_text_7);
        deviceNameTexts[7] = (TextView) view.findViewById(R.id.device_text_8);
        deviceNameTexts[8] = (TextView) view.findViewById(R.id.device_text_9);
        deviceNameTexts[9] = (TextView) view.findViewById(R.id.device_text_10);

        // Hides every widget in all ten slots, so slots beyond the group's size stay blank and
        // bindDeviceItems reveals only what each profile needs. The outer slot layouts are not
        // hidden here.
        for (int i = 0; i < 10; i++) {
            deviceBackgrounds[i].setVisibility(View.GONE);
            masterBackgrounds[i].setVisibility(View.GONE);
            slaveBackgrounds[i].setVisibility(View.GONE);
            masterCountTexts[i].setVisibility(View.GONE);
            blockedIcons[i].setVisibility(View.GONE);
            devicePictures[i].setVisibility(View.GONE);
            unauthorizedPictures[i].setVisibility(View.GONE);
            deviceNameTexts[i].setVisibility(View.GONE);
            signalStrengthPictures[i].setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getCount() {
        // One page per group, counting groups that have no profiles.
        return deviceGroups.size();
    }

    /**
     * Every page uses the same layout, so there is no per-page indicator icon.
     */
    @Override
    public int getIconResId(int position) {
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE. Every notifyDataSetChanged call therefore makes the
        // ViewPager destroy and rebuild all live pages, binding them again from the current lists.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is built before binding so that the shared arrays point at this page's widgets
        // when bindDeviceItems uses them.
        View view = createPageView(container);

        // Every position binds the group at its own index. A position above 10 takes the
        // default case, which binds the same way.
        if (deviceGroups.size() >= 1) {
            switch (position) {
                case 0:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 1:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 2:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 3:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 4:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 5:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 6:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 7:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 8:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 9:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
                case 10:
                default:
                    bindDeviceItems(deviceGroups.get(position));
                    break;
            }
            ((ViewPager) container).addView(view);
        } else {
            // With no groups at all, the inflated view is dropped and null is returned without
            // adding anything to the container.
            view = null;
        }

        return view;
    }

    /**
     * Removes the view that instantiateItem added. The cast requires the root of the page layout
     * to be a ScrollView; any other root type throws a ClassCastException.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ScrollView) object);
    }

    /**
     * Pages are keyed by their own view, so a view matches a key only when both are the same
     * object. The ScrollView cast has the same layout requirement as in destroyItem.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ScrollView) object);
    }

}
