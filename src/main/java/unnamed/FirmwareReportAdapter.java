/*
 * Shows speed test records as list rows. getCount and getItem read the current list, and getView
 * inflates a row layout and copies each record's date, time and download result into its three
 * text views. setItems swaps in a new list and calls notifyDataSetChanged so the list view
 * redraws.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;

public class FirmwareReportAdapter extends BaseAdapter {
	private Context context;
	private List<SpeedTestRecord> items = new ArrayList<SpeedTestRecord>();

	public FirmwareReportAdapter(Context context, List<SpeedTestRecord> items) {
		super();
		this.context = context;
		this.items = items;
	}

	/**
	 * Stores the passed list reference rather than copying its entries, so later changes to that
	 * list appear after the next redraw.
	 */
	public void setItems(List<SpeedTestRecord> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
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
		view = inflater.inflate(
				R.layout.adapter_firmware_upgrade_report_item, null);
		ReportItemHolder holder = new ReportItemHolder(view);
		// Each call inflates a new row and a new holder. The record's date goes to modelText, its
		// time to versionText and its download result to dateText.
		SpeedTestRecord item = items.get(position);
		holder.modelText.setText(item.getDate());
		holder.versionText.setText(item.getTime());
		holder.dateText.setText(item.getDlResult());
		return view;
	}

	class ReportItemHolder {
		LinearLayout layout;
		TextView modelText;
		TextView versionText;
		TextView dateText;

		public ReportItemHolder(View view) {
			super();
			layout = (LinearLayout) view
					.findViewById(R.id.firmware_upgrade_result_item_layout);
			modelText = (TextView) view
					.findViewById(R.id.firmware_upgrade_result_model);
			versionText = (TextView) view
					.findViewById(R.id.firmware_upgrade_result_version);
			dateText = (TextView) view
					.findViewById(R.id.firmware_upgrade_result_date);
		}
	}
}
