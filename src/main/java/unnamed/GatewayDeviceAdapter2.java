/*
 * Lists gateway profiles as rows with a model name and a type-based icon. It keeps every row
 * holder it builds, so callers can reach a row's views later through getHolder. getView inflates a
 * fresh row on each call, tags it with its position and appends its holder to holders.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvetor.android.jni.model.GatewayProfile;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class GatewayDeviceAdapter2 extends BaseAdapter {

	private Context context;
	private ArrayList<GatewayProfile> profiles;
	private View view;
	private GatewayItemHolder holder;
	/**
	 * Grows by one on every getView call and is never cleared, so its size counts calls, not rows.
	 */
	private ArrayList<GatewayItemHolder> holders;

	public GatewayDeviceAdapter2(Context c,
			ArrayList<GatewayProfile> profiles) {
		this.context = c;
		this.profiles = profiles;
		holders = new ArrayList<GatewayItemHolder>();
	}

	public class GatewayItemHolder {
		public FrameLayout frame;
		public TextView nameText;
		public ImageView image;

		public GatewayItemHolder(View view) {
			frame = (FrameLayout) view
					.findViewById(R.id.gateway_device_model_frame);
			nameText = (TextView) view
					.findViewById(R.id.gateway_device_model_name);
			image = (ImageView) view
					.findViewById(R.id.gateway_device_model_image);
		}
	}

	/**
	 * Indexes by creation order, not by row. If getView ran for positions 0, 1, 0, then
	 * getHolder(2) returns the second holder built for row 0. getHolder(position) matches the row
	 * at that position only when each row was built once, in order.
	 */
	public GatewayItemHolder getHolder(int position) {
		return holders.get(position);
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
		final GatewayProfile profile = profiles.get(position);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.adapter_gateway_device_item, null);
		holder = new GatewayItemHolder(view);
		holders.add(holder);
		view.setTag(position);
		holder.frame.setTag(position);
		holder.nameText.setText((profiles.get(position)).getModelName());
		// type 1 is a powerline adapter
		if ((profiles.get(position)).getType() == 1) {
			holder.image.setImageResource(R.drawable.info_device_pla);
		} else {
			holder.image.setImageResource(R.drawable.info_device_router);
		}
		return view;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
