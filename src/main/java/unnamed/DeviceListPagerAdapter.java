/*
 * Builds the pages of a swipeable device view, each page showing up to six device slots filled
 * from one group of end-device profiles. instantiateItem calls inflateItemView, which looks up the
 * six sets of slot views into shared field arrays and hides them, and then bindDevices fills those
 * arrays from the page's group: type picture, Wi-Fi level, blocked marker, name, and master/slave
 * badges taken from masterDevices. Taps on a slot go to the listener, which is the activity given
 * to the constructor. The arrays are reassigned on every inflation, so they refer to the page
 * inflated last, and binding has to follow inflation directly.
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

public class DeviceListPagerAdapter extends PagerAdapter implements IconPagerAdapter {

    private static final String TAG = DeviceListPagerAdapter.class.getSimpleName();
    Fragment fragment;
    /**
     * Only one of phoneActivity and mainActivity is set, depending on which constructor ran; the
     * other stays null.
     */
    private PhoneMainActivity phoneActivity;
    private MainActivity mainActivity;
    private Context context;
    LayoutInflater inflater;
    /**
     * Each array below has one entry per slot on a page, index 0 to 5. inflateItemView fills them
     * from the ids ending in _1 to _6, and bindDevices writes to them.
     */
    View[] deviceLayouts = new View[6];
    ImageView[] deviceBackgrounds = new ImageView[6];
    ImageView[] masterBackgrounds = new ImageView[6];
    ImageView[] slaveBackgrounds = new ImageView[6];
    ImageView[] blockedIcons = new ImageView[6];
    ImageView[] devicePictures = new ImageView[6];
    ImageView[] signalIcons = new ImageView[6];
    TextView[] deviceNames = new TextView[6];
    TextView[] masterCounts = new TextView[6];
    String[] labels = new String[6];
    protected static final int[] wifiIconIds = {R.drawable.icon_wifi_2};

    /**
     * One inner list per page; getCount returns its size, and the list at a page's position is
     * what bindDevices shows on that page.
     */
    private ArrayList<List<EndDeviceProfile>> deviceGroups = new ArrayList<List<EndDeviceProfile>>();
    /**
     * Not read by the binding itself; it is handed unchanged to listener.updateDevice along with
     * the tapped profile.
     */
    private ArrayList<EndDeviceProfile> devices = new ArrayList<EndDeviceProfile>();
    /**
     * Each entry's title is compared with a device MAC to mark that device as a master, its items
     * are the MACs of the master's slaves, and its score picks the badge image for both sides.
     */
    private ArrayList<FeatureInfo> masterDevices = new ArrayList<FeatureInfo>();
    private String machineSettingLabel = "machine_setting";
    private String deviceNameKey = "device_name";
    private String devicePicKey = "device_pic";
    /**
     * Both constructors assign the activity here, so whichever activity is passed must also be a
     * DeviceProfileListener.
     */
    private DeviceProfileListener listener;

    /**
     * Constructor for the MainActivity host; the lists are kept by reference, so later changes to
     * them show up the next time pages are rebuilt.
     */
    public DeviceListPagerAdapter(Fragment f, MainActivity activity, Context context, ArrayList<List<EndDeviceProfile>> deviceGroups, ArrayList<EndDeviceProfile> d, ArrayList<FeatureInfo> masterDevices) {
        this.fragment = f;
        this.mainActivity = activity;
        this.context = context;
        this.deviceGroups = deviceGroups;
        this.devices = d;
        this.masterDevices = masterDevices;
        this.listener = activity;
    }

    /**
     * Same setup as the other constructor, for the PhoneMainActivity host.
     */
    public DeviceListPagerAdapter(Fragment f, PhoneMainActivity activity, Context context, ArrayList<List<EndDeviceProfile>> deviceGroups, ArrayList<EndDeviceProfile> d, ArrayList<FeatureInfo> masterDevices) {
        this.fragment = f;
        this.phoneActivity = activity;
        this.context = context;
        this.deviceGroups = deviceGroups;
        this.devices = d;
        this.masterDevices = masterDevices;
        this.listener = activity;
    }

    /**
     * Writes one group into the slot views of the page inflated last, profile i going to slot i.
     * The group must hold at most six profiles, because index 6 is past the end of the six-entry
     * arrays and would throw.
     */
    private void bindDevices(final List<EndDeviceProfile> profile) {
        for (int i = 0; i < profile.size(); i++) {
            // An L2Device capability (case-insensitive) swaps in a different slot background;
            // other types keep the layout's default. The background only becomes visible in the
            // non-zero host-type branch below.
            if (profile.get(i).getCapabilityType().equalsIgnoreCase("L2Device")) {
                deviceBackgrounds[i].setImageResource(R.drawable.home_device_bg_telvetor);
            }

            // Host type 0 hides the whole slot layout and its blocked icon, but the signal,
            // blocked, name and badge steps after this block still run for the slot.
            if (profile.get(i).getHostType() == 0) {
                deviceLayouts[i].setVisibility(View.INVISIBLE);
                blockedIcons[i].setVisibility(View.INVISIBLE);
            } else {
                // Host types 1 to 12 each pick a picture; any other non-zero value leaves the
                // layout's picture unchanged but still makes the slot visible and tappable.
                switch (profile.get(i).getHostType()) {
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
                }
                deviceBackgrounds[i].setVisibility(View.VISIBLE);
                devicePictures[i].setVisibility(View.VISIBLE);
                // The loop variable is copied to a final local so the anonymous click listeners
                // can capture it.
                final int index = i;
                deviceBackgrounds[i].setOnClickListener(new
                                                                View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // Taps are ignored while AppState.isFirstRun is
                                                                        // true. Otherwise the listener gets the tapped
                                                                        // profile, its slot index within this page (0 to 5,
                                                                        // not an index into devices) and the full devices
                                                                        // list.
                                                                        if (!AppState.isFirstRun)
                                                                            listener.updateDevice(profile.get(index), index, devices);
                                                                    }
                                                                });
                // The picture gets the same handler as the background, so a tap on either view
                // reaches the listener.
                devicePictures[i].setOnClickListener(new
                                                             View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     if (!AppState.isFirstRun)
                                                                         listener.updateDevice(profile.get(index), index, devices);
                                                                 }
                                                             });

            }

            // The check is a case-sensitive contains on ConnectionType. Strength values pair up
            // into three icons: 0 and 1 give level 1, 2 and 3 give level 2, 4 and 5 give level 3,
            // so strength 3 shows icon_wifi_pla_2; any other value keeps the layout's image while
            // the icon is still shown.
            if (profile.get(i).ConnectionType.contains("WiFi")) {
                signalIcons[i].setVisibility(View.VISIBLE);
                switch (profile.get(i).getSignalStrength()) {
                    case 0:
                        signalIcons[i].setImageResource(R.drawable.icon_wifi_pla_1);
                        break;
                    case 1:
                        signalIcons[i].setImageResource(R.drawable.icon_wifi_pla_1);
                        break;
                    case 2:
                        signalIcons[i].setImageResource(R.drawable.icon_wifi_pla_2);
                        break;
                    case 3:
                        signalIcons[i].setImageResource(R.drawable.icon_wifi_pla_2);
                        break;
                    case 4:
                        signalIcons[i].setImageResource(R.drawable.icon_wifi_pla_3);
                        break;
                    case 5:
                        signalIcons[i].setImageResource(R.drawable.icon_wifi_pla_3);
                        break;
                }
            } else {
                // A non-WiFi connection clears the image with resource 0, and the icon keeps the
                // invisible state set during inflation.
                signalIcons[i].setImageResource(0);
            }

            // Unlike the capability check, this comparison is case-sensitive, so only the exact
            // string Blocking shows the icon.
            if (profile.get(i).getBlocking().equals("Blocking"))
                blockedIcons[i].setVisibility(View.VISIBLE);
            else
                blockedIcons[i].setVisibility(View.INVISIBLE);
            deviceNames[i].setVisibility(View.VISIBLE);
            // A user-defined name wins; a null or empty one falls back to the device's own name.
            if (profile.get(i).getUserDefineName() == null || profile.get(i).getUserDefineName().isEmpty())
                deviceNames[i].setText(profile.get(i).getName());
            else
                deviceNames[i].setText(profile.get(i).getUserDefineName());
            // With no master list, both badges keep the hidden state set during inflation.
            if (masterDevices != null) {
                for (int j = 0; j < masterDevices.size(); j++) {
                    // Slave side: when this device's MAC matches one of entry j's items
                    // (case-insensitive), entry j's score picks the slave badge. Score 0 hides it,
                    // 1 to 4 choose s01 to s04, and any other score uses s04, so score 7 shows
                    // s04. If the MAC appears under several entries, the last matching entry wins
                    // because later matches overwrite earlier ones.
                    for (int k = 0; k < masterDevices.get(j).getItems().size(); k++) {
                        if (profile.get(i).getMAC().equalsIgnoreCase((String) masterDevices.get(j).getItems().get(k))) {
                            switch (masterDevices.get(j).getScore()) {
                                case 0:
                                    slaveBackgrounds[i].setVisibility(View.INVISIBLE);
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
                                default:
                                    slaveBackgrounds[i].setVisibility(View.VISIBLE);
                                    slaveBackgrounds[i].setBackgroundResource(R.drawable.home_device_s04);
                                    break;
                            }
                        }
                    }
                    // These logs run once per master entry for every slot, so one bind logs three
                    // lines for each pair of device and entry.
                    Log.d(TAG, "master device list size = " + masterDevices.size());
                    Log.d(TAG, "master device list image type = " + masterDevices.get(j).getScore());
                    Log.d(TAG, "master device list slave size = " + masterDevices.get(j).getItems().size());
                    // Master side: the device's MAC must equal the entry's title and the entry
                    // must list at least one slave. The count text is the slave count, so a
                    // matching title with 3 items and score 2 shows m02 with the text 3; score 0
                    // clears and hides both views, and scores above 4 use m04.
                    if (profile.get(i).getMAC().equalsIgnoreCase(masterDevices.get(j).getTitle())) {
                        if (masterDevices.get(j).getItems().size() > 0) {
                            switch (masterDevices.get(j).getScore()) {
                                case 0:
                                    masterBackgrounds[i].setBackgroundResource(0);
                                    masterCounts[i].setText("");
                                    masterBackgrounds[i].setVisibility(View.INVISIBLE);
                                    masterCounts[i].setVisibility(View.INVISIBLE);
                                    break;
                                case 1:
                                    masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m01);
                                    masterCounts[i].setText(String.valueOf(masterDevices.get(j).getItems().size()));
                                    masterBackgrounds[i].setVisibility(View.VISIBLE);
                                    masterCounts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                    masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m02);
                                    masterCounts[i].setText(String.valueOf(masterDevices.get(j).getItems().size()));
                                    masterBackgrounds[i].setVisibility(View.VISIBLE);
                                    masterCounts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 3:
                                    masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m03);
                                    masterCounts[i].setText(String.valueOf(masterDevices.get(j).getItems().size()));
                                    masterBackgrounds[i].setVisibility(View.VISIBLE);
                                    masterCounts[i].setVisibility(View.VISIBLE);
                                    break;
                                case 4:
                                    masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m04);
                                    masterCounts[i].setText(String.valueOf(masterDevices.get(j).getItems().size()));
                                    masterBackgrounds[i].setVisibility(View.VISIBLE);
                                    masterCounts[i].setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    masterBackgrounds[i].setBackgroundResource(R.drawable.home_device_m04);
                                    masterCounts[i].setText(String.valueOf(masterDevices.get(j).getItems().size()));
                                    masterBackgrounds[i].setVisibility(View.VISIBLE);
                                    masterCounts[i].setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        // One page per group; an empty list gives a pager with no pages.
        return deviceGroups.size();
    }

    @Override
    public int getIconResId(int position) {
        // The page indicator gets no icon resource for any position.
        return 0;
    }

    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so after notifyDataSetChanged every page is treated as
        // changed, destroyed and instantiated again, which rebinds it from the current groups.
        return -2;
    }

    /**
     * Inflates one page, binds it and adds it to the pager. Every position is bound to its group.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflation has to come first: it points the shared slot arrays at this page's views,
        // which bindDevices then writes into.
        View view = inflateItemView(container);
        if (deviceGroups.size() >= 1) {
            // The position indexes deviceGroups directly; ViewPager only asks for positions below
            // getCount, so the lookup stays in range while the list is not changed between the
            // count and this call.
            switch (position) {
                case 0:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 1:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 2:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 3:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 4:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 5:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 6:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 7:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 8:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 9:
                    bindDevices(deviceGroups.get(position));
                    break;
                case 10:
                default:
                    bindDevices(deviceGroups.get(position));
                    break;
            }
            ((ViewPager) container).addView(view);

        } else {
            view = null;
        }
        return view;
    }

    /**
     * The cast requires the page layout's root to be a ScrollView, since instantiateItem returns
     * that inflated root as the page object.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((ScrollView) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only its own inflated root, compared by identity.
        return view == ((ScrollView) object);
    }

    /**
     * Inflates without attaching to the container, because instantiateItem does the addView itself
     * after binding. Every lookup below replaces the previous page's views in the shared arrays.
     */
    private View inflateItemView(ViewGroup container) {

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.adapter_pla_ap_device_item,
                container, false);
        deviceLayouts[0] = (RelativeLayout) view.findViewById(R.id.device_layout_1);
        deviceLayouts[1] = (RelativeLayout) view.findViewById(R.id.device_layout_2);
        deviceLayouts[2] = (RelativeLayout) view.findViewById(R.id.device_layout_3);
        deviceLayouts[3] = (RelativeLayout) view.findViewById(R.id.device_layout_4);
        deviceLayouts[4] = (RelativeLayout) view.findViewById(R.id.device_layout_5);
        deviceLayouts[5] = (RelativeLayout) view.findViewById(R.id.device_layout_6);

        deviceBackgrounds[0] = (ImageView) view.findViewById(R.id.device_bg_1);
        deviceBackgrounds[1] = (ImageView) view.findViewById(R.id.device_bg_2);
        deviceBackgrounds[2] = (ImageView) view.findViewById(R.id.device_bg_3);
        deviceBackgrounds[3] = (ImageView) view.findViewById(R.id.device_bg_4);
        deviceBackgrounds[4] = (ImageView) view.findViewById(R.id.device_bg_5);
        deviceBackgrounds[5] = (ImageView) view.findViewById(R.id.device_bg_6);

        masterBackgrounds[0] = (ImageView) view.findViewById(R.id.device_master_bg_1);
        masterBackgrounds[1] = (ImageView) view.findViewById(R.id.device_master_bg_2);
        masterBackgrounds[2] = (ImageView) view.findViewById(R.id.device_master_bg_3);
        masterBackgrounds[3] = (ImageView) view.findViewById(R.id.device_master_bg_4);
        masterBackgrounds[4] = (ImageView) view.findViewById(R.id.device_master_bg_5);
        masterBackgrounds[5] = (ImageView) view.findViewById(R.id.device_master_bg_6);

        slaveBackgrounds[0] = (ImageView) view.findViewById(R.id.device_slave_bg_1);
        slaveBackgrounds[1] = (ImageView) view.findViewById(R.id.device_slave_bg_2);
        slaveBackgrounds[2] = (ImageView) view.findViewById(R.id.device_slave_bg_3);
        slaveBackgrounds[3] = (ImageView) view.findViewById(R.id.device_slave_bg_4);
        slaveBackgrounds[4] = (ImageView) view.findViewById(R.id.device_slave_bg_5);
        slaveBackgrounds[5] = (ImageView) view.findViewById(R.id.device_slave_bg_6);


        masterCounts[0] = (TextView) view.findViewById(R.id.device_master_count_1);
        masterCounts[1] = (TextView) view.findViewById(R.id.device_master_count_2);
        masterCounts[2] = (TextView) view.findViewById(R.id.device_master_count_3);
        masterCounts[3] = (TextView) view.findViewById(R.id.device_master_count_4);
        masterCounts[4] = (TextView) view.findViewById(R.id.device_master_count_5);
        masterCounts[5] = (TextView) view.findViewById(R.id.device_master_count_6);

        blockedIcons[0] = (ImageView) view.findViewById(R.id.device_blocked_1);
        blockedIcons[1] = (ImageView) view.findViewById(R.id.device_blocked_2);
        blockedIcons[2] = (ImageView) view.findViewById(R.id.device_blocked_3);
        blockedIcons[3] = (ImageView) view.findViewById(R.id.device_blocked_4);
        blockedIcons[4] = (ImageView) view.findViewById(R.id.device_blocked_5);
        blockedIcons[5] = (ImageView) view.findViewById(R.id.device_blocked_6);

        devicePictures[0] = (ImageView) view.findViewById(R.id.device_picture_1);
        devicePictures[1] = (ImageView) view.findViewById(R.id.device_picture_2);
        devicePictures[2] = (ImageView) view.findViewById(R.id.device_picture_3);
        devicePictures[3] = (ImageView) view.findViewById(R.id.device_picture_4);
        devicePictures[4] = (ImageView) view.findViewById(R.id.device_picture_5);
        devicePictures[5] = (ImageView) view.findViewById(R.id.device_picture_6);

        signalIcons[0] = (ImageView) view.findViewById(R.id.signal_strength_picture_1);
        signalIcons[1] = (ImageView) view.findViewById(R.id.signal_strength_picture_2);
        signalIcons[2] = (ImageView) view.findViewById(R.id.signal_strength_picture_3);
        signalIcons[3] = (ImageView) view.findViewById(R.id.signal_strength_picture_4);
        signalIcons[4] = (ImageView) view.findViewById(R.id.signal_strength_picture_5);
        signalIcons[5] = (ImageView) view.findViewById(R.id.signal_strength_picture_6);

        deviceNames[0] = (TextView) view.findViewById(R.id.device_text_1);
        deviceNames[1] = (TextView) view.findViewById(R.id.device_text_2);
        deviceNames[2] = (TextView) view.findViewById(R.id.device_text_3);
        deviceNames[3] = (TextView) view.findViewById(R.id.device_text_4);
        deviceNames[4] = (TextView) view.findViewById(R.id.device_text_5);
        deviceNames[5] = (TextView) view.findViewById(R.id.device_text_6);

        // Every slot starts hidden, so slots past the end of a group with fewer than six profiles
        // stay empty; the slot layouts themselves are not hidden here and keep their layout state.
        for (int i = 0; i < 6; i++) {
            deviceBackgrounds[i].setVisibility(View.INVISIBLE);
            masterBackgrounds[i].setVisibility(View.INVISIBLE);
            slaveBackgrounds[i].setVisibility(View.INVISIBLE);
            masterCounts[i].setVisibility(View.INVISIBLE);
            blockedIcons[i].setVisibility(View.INVISIBLE);
            deviceNames[i].setVisibility(View.INVISIBLE);
            devicePictures[i].setVisibility(View.INVISIBLE);
            signalIcons[i].setVisibility(View.INVISIBLE);
        }

        return view;
    }
}
