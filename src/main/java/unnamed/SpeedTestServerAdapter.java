/*
 * Lists speed test servers by city and sponsor, highlighting the row whose position equals
 * AppState.retryCount with larger text, fixed colours and a background. Each getView call inflates
 * a new row and builds a new holder. Both are stored in fields, which therefore refer only to the
 * most recently built row.
 */
package unnamed;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class SpeedTestServerAdapter extends BaseAdapter {
	private static final String TAG = SpeedTestServerAdapter.class.getSimpleName();
	
	private Context context;
	/**
	 * setServers swaps this reference and refreshes the list, and getCount, getItem and getView
	 * all index into it, so row positions follow its order.
	 */
	private ArrayList <ServerInfo> servers = new ArrayList<ServerInfo>();
	private SpeedTestServerHolder holder;
	private View		currentView;
	private int			selectedPosition = -1;
	
	class SpeedTestServerHolder{		
		public LinearLayout layout;
		public TextView cityText;
		public TextView sponsorText;
		public LinearLayout highlightLayout;
		
		public SpeedTestServerHolder(View view){
			layout = (LinearLayout) view.findViewById(R.id.speed_test_server_layout);
			cityText = (TextView) view.findViewById(R.id.speed_test_server_city);
			sponsorText = (TextView) view.findViewById(R.id.speed_test_server_sponsor);
			highlightLayout = (LinearLayout) view.findViewById(R.id.speed_test_server_highlight);
		}
	}
	
	public SpeedTestServerAdapter(Context context, ArrayList <ServerInfo> servers){
		this.context = context;	
		this.servers = servers;
	}
	
	public void setServers(ArrayList <ServerInfo> servers){
		this.servers = servers;
		this.notifyDataSetChanged();
	}		
	
	@Override
	public int getCount(){
		return servers.size();
	}
	
	@Override
	public Object getItem(int position){
		return servers.get(position);
	}
	
	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ServerInfo server = servers.get(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentView = inflater.inflate(R.layout.adapter_speed_test_server_item, null);
		
		holder = new SpeedTestServerHolder(currentView);
		// Tags the row with its position so code holding the view can read the position back from
		// it.
		currentView.setTag(position);
				
		// The highlight follows shared state, not a click on this adapter. With retryCount 2, only
		// the third row gets 20sp text, the set colours and the background. Every other row gets
		// 16sp text, and resource 0 clears its background.
		if (position == AppState.retryCount){
			holder.cityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);			
			holder.cityText.setTextColor(context.getResources().getColor(R.color.color_19ffff));
			holder.sponsorText.setTextColor(context.getResources().getColor(R.color.color_ffffff));
			holder.highlightLayout.setBackgroundResource(R.drawable.speed_server_bg);
		}
		else {
			holder.cityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.highlightLayout.setBackgroundResource(0);
		}
		
		holder.cityText.setText(server.city);
		holder.sponsorText.setText(server.sponsor);	

		return currentView;
	}
	
	@Override
	public void notifyDataSetChanged(){
	    // Only delegates to BaseAdapter, which tells registered observers to redraw.
	    super.notifyDataSetChanged();
	}
}
