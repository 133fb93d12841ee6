/*
 * Lists gateway profiles as selectable rows, each showing the model name and an icon chosen by the
 * profile's type. The constructor walks the profile list once and records one drawable id per
 * profile in imageResIds. getView later reads that list by row position alongside profiles. Both
 * lists must keep the same length and order for each icon to match its row.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class GatewayDeviceAdapter extends BaseAdapter {

    public static final String TAG = GatewayDeviceAdapter.class
            .getSimpleName();

    private Context context;
    private DeviceItemHolder holder;
    /**
     * Parallel to profiles: entry i is the icon for profile i. It is built only in the
     * constructor, so later changes to the profiles list are not reflected here.
     */
    private ArrayList<Integer> imageResIds = new ArrayList<>();
    private ArrayList<GatewayProfile> profiles = new ArrayList<>();

    public GatewayDeviceAdapter(Context context,
                                ArrayList<GatewayProfile> profiles) {
        this.context = context;
        this.profiles = profiles;
        imageResIds.clear();
        // For profile types 1, 0 and 5, this loop adds the pla, router and router drawables, in
        // that order.
        for (int i = 0; i < this.profiles.size(); i++) {
            // type 1 is a powerline adapter, everything else shows as a router
            switch (this.profiles.get(i).getType()) {
                case 0:
                    imageResIds.add(R.drawable.home_device_router);
                    break;
                case 1:
                    imageResIds.add(R.drawable.home_device_pla);
                    break;
                default:
                    imageResIds.add(R.drawable.home_device_router);
                    break;
            }
        }
    }

    public class DeviceItemHolder {
        LinearLayout layout;
        TextView modelText;
        ImageView imageBg;
        ImageView image;
        int position;

        public DeviceItemHolder(View view) {
            layout = (LinearLayout) view
                    .findViewById(R.id.device_selection_item_layout);
            modelText = (TextView) view
                    .findViewById(R.id.device_selection_item_model);
            image = (ImageView) view
                    .findViewById(R.id.device_selection_item_image);
            imageBg = (ImageView) view
                    .findViewById(R.id.device_selection_item_image_bg);
        }
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.adapter_device_selection_item, null);
        // holder is a field that is overwritten on every call, so it refers only to the most
        // recently built row.
        holder = new DeviceItemHolder(view);
        // Tags carry the row position on the inner layout and on the root view, so code holding
        // either view can recover the index into profiles.
        holder.layout.setTag(position);
        holder.image.setImageResource(imageResIds.get(position));
        holder.modelText.setText(profiles.get(position)
                .getModelName());

        holder.position = position;
        view.setTag(position);
        return view;
    }

}
