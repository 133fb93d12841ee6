/*
 * Lists WiFi scan results sorted strongest signal first. Each row gets an SSID, an encryption
 * label and a signal icon, and the row whose BSSID matches the connected network is highlighted.
 * Every getView call builds a new row and holder, records the holder by position in holders so
 * getHolder can return it later, and also stores it in the holder field. The constructor sorts the
 * list passed in, so that list is reordered in place.
 */
package unnamed;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiSelectionAdapter extends BaseAdapter {
	public static final String TAG = WifiSelectionAdapter.class.getSimpleName();
		
	private Context context;
	private List<ScanResult> scanResults = new ArrayList<ScanResult>();
	/**
	 * Always the holder from the most recent getView call, whatever its position.
	 */
	private WifiSelectionHolder holder;
	private WifiInfo connectedInfo;
	/**
	 * Holds the most recently built holder for each list position, so getHolder's index is the
	 * list position.
	 */
	private ArrayList <WifiSelectionHolder> holders;
	
	public class WifiSelectionHolder {
		public LinearLayout layout;
		public int position;
		public ImageView signalIcon;
		public ImageView signalBackground;
		public TextView ssidText;
		public TextView encryptionText;
		public boolean connected;
		
		public WifiSelectionHolder(View view){
			layout = (LinearLayout) view.findViewById(R.id.wifi_selection_item_layout);
			ssidText = (TextView) view.findViewById(R.id.wifi_selection_item_ssid);
			encryptionText = (TextView) view.findViewById(R.id.wifi_selection_item_encryption);		
			signalIcon = (ImageView) view.findViewById(R.id.wifi_selection_item_image);
			signalBackground = (ImageView) view.findViewById(R.id.wifi_selection_item_image_bg);
		}
	}
	
	/**
	 * Returns null for a position inside the list's size that has not been built yet, and throws
	 * IndexOutOfBoundsException for a position beyond it.
	 */
	public WifiSelectionHolder getHolder(int position){
		return holders.get(position);
	}
	
	public WifiSelectionAdapter(Context context, List<ScanResult> scanResults, WifiInfo connectedInfo){
		this.context = context;
		this.scanResults = scanResults;
		this.holders = new ArrayList<WifiSelectionHolder>();
		this.connectedInfo = connectedInfo;
		
		// Sorts by level in descending order. For levels -50 and -70, compare gives -70 - (-50) =
		// -20, so -50 comes first. Collections.sort reorders the caller's list in place.
		Collections.sort(this.scanResults, new Comparator(){
		    public int compareByLevel(ScanResult lhs, ScanResult rhs){
		        return rhs.level - lhs.level;
		    }
			@Override
			public int compare(Object lhs, Object rhs){
				return compareByLevel((ScanResult) lhs, (ScanResult) rhs);
			}
		});
	}
	
	@Override
	public int getCount(){
		return scanResults.size();
	}
	
	@Override
	public Object getItem(int index){
		return scanResults.get(index);
	}

	@Override
	public long getItemId(int index){
		return index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View view = null;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.adapter_wifi_selection_item, null);
		holder = new WifiSelectionHolder(view);
		holder.layout.setTag(position);	
		holder.ssidText.setText(scanResults.get(position).SSID);
		
		// Known capability strings are matched exactly. Any other string is labelled WEP, WPA2PSK
		// or NONE according to the security tokens it contains.
		if ("[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]".equals(scanResults.get(position).capabilities))	{
			holder.encryptionText.setText("WPA2PSK");
		} 
		else if ("[WPA2-PSK-CCMP][WPS][ESS]".equals(scanResults.get(position).capabilities))	{
			holder.encryptionText.setText("WPA2PSK");	
		} 
		else if ("[WPA2-PSK-CCMP][ESS]".equals(scanResults.get(position).capabilities))	{
			holder.encryptionText.setText("WPA2PSK");	
		}
		else if ("[ESS]".equals(scanResults.get(position).capabilities)) {
			holder.encryptionText.setText("NONE");
		}
		else if ("[WPS][ESS]".equals(scanResults.get(position).capabilities)) {
			holder.encryptionText.setText("NONE");
		}
		else {
			// String.valueOf turns null capabilities into the text null, which contains none of
			// the tokens and so is labelled NONE.
			String caps = String.valueOf(scanResults.get(position).capabilities);
			if (caps.contains("WEP"))
				holder.encryptionText.setText("WEP");
			else if (caps.contains("WPA") || caps.contains("RSN") || caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE") || caps.contains("OWE"))
				holder.encryptionText.setText("WPA2PSK");
			else
				holder.encryptionText.setText("NONE");
		}
		
		// Signal level (dBm) picks one of four icons, with a lock for secured networks
		if (scanResults.get(position).level >= -39) {
			// The four bands cover every integer level: -39 and above, -40 to -59, -60 to -79, and
			// -80 and below. For example, -65 falls in the third band and shows wifi_lock_2 when
			// secured or wifi_list_2 when NONE. The lock test reads back the label set above, so
			// it has to stay after the encryption block.
			if (!holder.encryptionText.getText().toString().equals("NONE"))
				holder.signalIcon.setImageResource(R.drawable.wifi_lock_4);
			else 
				holder.signalIcon.setImageResource(R.drawable.wifi_list_4);
		}
		else if (scanResults.get(position).level <= -40 && scanResults.get(position).level >= -59) {
			if (!holder.encryptionText.getText().toString().equals("NONE"))
				holder.signalIcon.setImageResource(R.drawable.wifi_lock_3);	
			else 
				holder.signalIcon.setImageResource(R.drawable.wifi_list_3);
		}
		else if (scanResults.get(position).level <= -60 && scanResults.get(position).level >= -79) {
			if (!holder.encryptionText.getText().toString().equals("NONE"))
				holder.signalIcon.setImageResource(R.drawable.wifi_lock_2);	
			else 
				holder.signalIcon.setImageResource(R.drawable.wifi_list_2);
		}
		else if (scanResults.get(position).level <= -80) {
			if (!holder.encryptionText.getText().toString().equals("NONE"))
				holder.signalIcon.setImageResource(R.drawable.wifi_lock_1);	
			else 
				holder.signalIcon.setImageResource(R.drawable.wifi_list_1);
		}

		// Without connection info no row is highlighted. A BSSID match sets the highlight
		// background and text colour and marks connected, which otherwise stays false because each
		// holder is new.
		if (connectedInfo != null) {
			if (scanResults.get(position).BSSID.equals(connectedInfo.getBSSID())) {
				view.setBackgroundResource(R.drawable.info_bg);
				holder.ssidText.setTextColor(context.getResources().getColor(R.color.color_19ffff));
				holder.connected = true;
			}
		}

		holder.position = position;
		// Pads holders with nulls up to this position so set does not throw. Rows built out of
		// order, for example position 5 first, leave 0 to 4 null until they are drawn.
		while (holders.size() <= position)
			holders.add(null);
		holders.set(position, holder);		
		view.setTag(position);
				
		return view;
	}
}
