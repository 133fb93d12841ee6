/*
 * Binds a list of SpeedTestReport records to list rows, inflating a fresh row for each item.
 * getView uses the item's feature list code to choose which of three throughput sections to show.
 * It then fills in date, time, throughput, plan bandwidth and server text. Finally it colours the
 * download and upload verdicts and picks their icons by matching them against localized result
 * strings. setItems swaps the backing list and triggers a redraw, and getCount and getItem read
 * that list directly.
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

import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.List;

public class SpeedTestReportAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The constructor and setItems replace this reference rather than copying the list, so changes
	 * the caller makes to its list appear after the next notifyDataSetChanged.
	 */
	private List<SpeedTestReport> items = new ArrayList<SpeedTestReport>();
	
	/**
	 * Looks up every child view of one inflated row once, so getView can set them through fields;
	 * getView builds a new holder for each row.
	 */
	class SpeedTestReportHolder{
		LinearLayout titleLayout;
		LinearLayout client2InternetLayout;
		LinearLayout client2GatewayLayout;
		LinearLayout gateway2InternetLayout;
		LinearLayout subscribeLayout;
		TextView dateText; 
		TextView timeText;
		ImageView downloadIcon;
		TextView downloadComment;
		ImageView uploadIcon;
		TextView uploadComment;
		TextView client2InternetDownload;
		TextView client2InternetUpload;
		TextView client2GatewayDownload;
		TextView client2GatewayUpload;
		TextView gateway2InternetDownload;
		TextView gateway2InternetUpload;
		TextView serverText;
		TextView planText;
		TextView planDownloadText;
		TextView planUploadText;
		
		public SpeedTestReportHolder(View view){
			titleLayout = (LinearLayout) view.findViewById(R.id.test_item_title_layout);
			client2InternetLayout = (LinearLayout) view.findViewById(R.id.test_item_client2internet_layout);
			client2GatewayLayout = (LinearLayout) view.findViewById(R.id.test_item_client2gateway_layout);
			gateway2InternetLayout = (LinearLayout) view.findViewById(R.id.test_item_gateway2internet_layout);
			subscribeLayout = (LinearLayout) view.findViewById(R.id.test_item_subscribe_linear_layout);
			dateText = (TextView) view.findViewById(R.id.test_item_date);
			timeText = (TextView) view.findViewById(R.id.test_item_time);
			
			downloadIcon = (ImageView) view.findViewById(R.id.test_item_download_icon);
			downloadComment = (TextView) view.findViewById(R.id.test_item_download_comment);
			uploadIcon = (ImageView) view.findViewById(R.id.test_item_upload_icon);
			uploadComment = (TextView) view.findViewById(R.id.test_item_upload_comment);

			client2InternetDownload = (TextView) view.findViewById(R.id.test_item_client2internet_download);
			client2InternetUpload = (TextView) view.findViewById(R.id.test_item_client2internet_upload);

			client2GatewayDownload = (TextView) view.findViewById(R.id.test_item_client2gateway_download);
			client2GatewayUpload = (TextView) view.findViewById(R.id.test_item_client2gateway_upload);

			gateway2InternetDownload = (TextView) view.findViewById(R.id.test_item_gateway2internet_download);
			gateway2InternetUpload = (TextView) view.findViewById(R.id.test_item_gateway2internet_upload);
			
			serverText = (TextView) view.findViewById(R.id.test_item_server);
			planText = (TextView) view.findViewById(R.id.test_item_plan);
			planDownloadText = (TextView) view.findViewById(R.id.test_item_plan_dl);
			planUploadText = (TextView) view.findViewById(R.id.test_item_plan_ul);
		}
	}
	
	/**
	 * Keeps the context for inflating rows and resolving resources, and uses the given list as is.
	 */
	public SpeedTestReportAdapter(Context context, List<SpeedTestReport> items, int textViewResourceId, int itemResourceId){
		this.context = context;
		this.items = items;
	}
	
	/**
	 * Swapping the list alone would leave the ListView showing stale rows; notifyDataSetChanged
	 * makes it call getCount and getView again.
	 */
	public void setItems(List<SpeedTestReport> items){
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount(){
		return items.size();
	}
	
	@Override
	public Object getItem(int index){
		return items.get(index);
	}
	
	@Override
	public long getItemId(int position){
		// Row ids are simply positions, so an item's id changes if the list is reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not used, so no visibility or
		// colour from a previous item carries over; every state set below starts from the layout's
		// defaults.
		view = inflater.inflate(R.layout.adapter_speed_test_report_item, null);
		SpeedTestReportHolder holder = new SpeedTestReportHolder(view);
		SpeedTestReport item = items.get(position);
		
		// The feature list code, matched ignoring case, chooses the sections. 1201 shows only
		// client2internet, 1202 shows client2internet and gateway2internet, and 1203 shows
		// client2gateway and gateway2internet. Any other code falls back to the same layout as
		// 1201.
		if (item.getFeatureList().equalsIgnoreCase("1201")) {
			view.findViewById(R.id.test_item_client2internet_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.test_item_client2gateway_layout).setVisibility(View.GONE);
			view.findViewById(R.id.test_item_gateway2internet_layout).setVisibility(View.GONE);
		}
		else if (item.getFeatureList().equalsIgnoreCase("1202")) {
			view.findViewById(R.id.test_item_client2internet_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.test_item_client2gateway_layout).setVisibility(View.GONE);
			view.findViewById(R.id.test_item_gateway2internet_layout).setVisibility(View.VISIBLE);
		}
		else if (item.getFeatureList().equalsIgnoreCase("1203")) {
			view.findViewById(R.id.test_item_client2internet_layout).setVisibility(View.GONE);
			view.findViewById(R.id.test_item_client2gateway_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.test_item_gateway2internet_layout).setVisibility(View.VISIBLE);
		}
		else {
			view.findViewById(R.id.test_item_client2internet_layout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.test_item_client2gateway_layout).setVisibility(View.GONE);
			view.findViewById(R.id.test_item_gateway2internet_layout).setVisibility(View.GONE);
		}
		
		// All six throughput texts are set even for sections hidden above, so a hidden section
		// still holds its values.
		holder.dateText.setText(item.getDate());
		holder.timeText.setText(item.getTime());
		holder.client2InternetDownload.setText(item.getC2iDownload());
		holder.client2InternetUpload.setText(item.getC2iUpload());
		holder.client2GatewayDownload.setText(item.getC2gDownload());
		holder.client2GatewayUpload.setText(item.getC2gUpload());
		holder.gateway2InternetDownload.setText(item.getG2iDownload());
		holder.gateway2InternetUpload.setText(item.getG2iUpload());
		
		// Plan bandwidth and server are shown exactly as the item supplies them, with no
		// formatting.
		holder.planDownloadText.setText(item.getBandwidthDl());
		holder.planUploadText.setText(item.getBandwidthUl());
		holder.serverText.setText(item.getServer());
		
		// The download verdict is compared, ignoring case, with the localized excellent, good and
		// fair strings, and each match picks a colour and an icon. The word none hides the icon
		// and the comment instead. Any other value keeps the layout's default colour and icon but
		// still shows its text.
		if (item.getDlResult().equalsIgnoreCase(context.getResources().getString(R.string.speed_test_result_excellent))){
			holder.downloadComment.setTextColor(context.getResources().getColor(R.color.color_13d4ed));
			holder.downloadIcon.setImageResource(R.drawable.speed_download_excellent);
		}
		else if (item.getDlResult().equalsIgnoreCase(context.getResources().getString(R.string.speed_test_result_good))){
			holder.downloadComment.setTextColor(context.getResources().getColor(R.color.color_13ed54));
			holder.downloadIcon.setImageResource(R.drawable.speed_download_good);					
		}
		else if (item.getDlResult().equalsIgnoreCase(context.getResources().getString(R.string.speed_test_result_fair))){
			holder.downloadComment.setTextColor(context.getResources().getColor(R.color.color_eda113));			
			holder.downloadIcon.setImageResource(R.drawable.speed_download_fair);					
		}
		else if (item.getDlResult().equalsIgnoreCase("none")){
			holder.downloadIcon.setVisibility(View.INVISIBLE);
			holder.downloadComment.setVisibility(View.INVISIBLE);
			holder.downloadIcon.setVisibility(View.INVISIBLE);
		}		

		// The upload verdict follows the same mapping as download, using the upload icons.
		if (item.getUlResult().equalsIgnoreCase(context.getResources().getString(R.string.speed_test_result_excellent))){
			holder.uploadComment.setTextColor(context.getResources().getColor(R.color.color_13d4ed));
			holder.uploadIcon.setImageResource(R.drawable.speed_upload_excellent);
		} 
		else if (item.getUlResult().equalsIgnoreCase(context.getResources().getString(R.string.speed_test_result_good))){
			holder.uploadComment.setTextColor(context.getResources().getColor(R.color.color_13ed54));
			holder.uploadIcon.setImageResource(R.drawable.speed_upload_good);					
		}
		else if (item.getUlResult().equalsIgnoreCase(context.getResources().getString(R.string.speed_test_result_fair))){
			holder.uploadComment.setTextColor(context.getResources().getColor(R.color.color_eda113));
			holder.uploadIcon.setImageResource(R.drawable.speed_upload_fair);					
		}
		else if (item.getUlResult().equalsIgnoreCase("none")){
			holder.uploadIcon.setVisibility(View.INVISIBLE);
			holder.uploadComment.setVisibility(View.INVISIBLE);
			holder.uploadIcon.setVisibility(View.INVISIBLE);
		}
		
		// Text is set after the styling, so the comment shows the raw verdict string; for none it
		// is set but stays invisible.
		holder.downloadComment.setText(item.getDlResult());
		holder.uploadComment.setText(item.getUlResult());
		
		// The subscription section is hidden only when both verdicts are none. For example, a
		// download of none with an upload of good keeps it visible.
		if (item.getDlResult().equalsIgnoreCase("none") && item.getUlResult().equalsIgnoreCase("none"))
			holder.subscribeLayout.setVisibility(View.GONE);
		else
			holder.subscribeLayout.setVisibility(View.VISIBLE);
				
		return view;
	}
}
