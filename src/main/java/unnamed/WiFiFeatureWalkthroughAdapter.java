/*
 * Shows a single-page walkthrough whose page carries an underlined action text and an action
 * image. Tapping either one records that the auto configuration walkthrough is done and clears
 * AppState.isFirstRun. It then hands the stored profile, its index and the profile list back to
 * the hosting context through DeviceProfileListener. The constructor sets isFirstRun to true, so
 * the flag stays set from construction until one of those taps. AppState.isConfigured decides
 * which of two one-entry arrays supplies the page image.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvetor.android.jni.model.EndDeviceProfile;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;
import android.support.v4.view.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

/**
 * Adapter for WiFi Features Walkthrough
 */
public class WiFiFeatureWalkthroughAdapter extends PagerAdapter implements IconPagerAdapter {
	private static final String TAG = WiFiFeatureWalkthroughAdapter.class.getSimpleName();
	
	Context context;
	private ViewPager viewPager;
		
	LayoutInflater inflater;	

	/**
	 * Both arrays have one entry and getCount uses walkthroughImages, so the pager has exactly one
	 * page and position 0 is the only one instantiateItem ever fills.
	 */
	private int[] walkthroughImages;
	private int[] walkthroughTabletImages;
	
	private ImageView pagerImage;
	private TextView wifiFeatureText;
	private SpannableString actionText;
	private ImageView autoConfigActionImage;
	private TextView autoConfigActionText;
	private TextView apTitleText;
	
	private DeviceProfileListener listener;
	private EndDeviceProfile profile;
	private int profileIndex;
	private ArrayList<EndDeviceProfile> profiles;
	
	public WiFiFeatureWalkthroughAdapter(Context context, ViewPager viewPager, EndDeviceProfile profile, int index, ArrayList<EndDeviceProfile> items){ 
		AppState.isFirstRun = true;
		
		this.context = context;
		this.viewPager = viewPager;
		
		walkthroughImages = new int[]{R.drawable.walkthrough_04};
		walkthroughTabletImages = new int[]{R.drawable.walkthrough_tablet_04};
		
		// The context must implement DeviceProfileListener; otherwise this cast throws
		// ClassCastException when the adapter is built.
		listener = (DeviceProfileListener) context;
		
		this.profile = profile;
		this.profileIndex = index;
		this.profiles = items;
	}
	
	
	@Override
	public int getCount(){
		return walkthroughImages.length;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object rawObject){ 
		return view == rawObject;
	}

	@Override
	public int getIconResId(int position){
	    return 0;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.adapter_wifi_features_walkthrough_pager_item, container, false);
		pagerImage = (ImageView) view.findViewById(R.id.walthrouth_pager_image);
		
		// Only case 0 binds views and handlers, which relies on getCount being 1.
		switch (position){
		case 0:
			wifiFeatureText = (TextView) view.findViewById(R.id.walkthrough_wifi_feature);
			autoConfigActionImage = (ImageView) view.findViewById(R.id.walkthrough_auto_config_action_image);
			autoConfigActionText = (TextView) view.findViewById(R.id.walkthrough_auto_config_action_text);
			apTitleText = (TextView) view.findViewById(R.id.walkthrough_ap_wifi_title);

			autoConfigActionImage.setVisibility(View.VISIBLE);
			autoConfigActionText.setVisibility(View.VISIBLE);
			wifiFeatureText.setVisibility(View.VISIBLE);
			apTitleText.setVisibility(View.VISIBLE);
			
			actionText = new SpannableString(context.getResources().getString(R.string.walkthrough_action_text));
            actionText.setSpan(new UnderlineSpan(), 0, actionText.length(), 0); // Span to underline
            
			AppState.expandTouchArea((View) autoConfigActionImage.getParent(), autoConfigActionImage, 100);
			autoConfigActionText.setText(actionText);
			
			// The image and the text run the same four steps in the same order. The walkthrough
			// flag is saved as false before the load runs, and isFirstRun is cleared before the
			// listener is called, so the listener runs with it already false.
			autoConfigActionImage.setOnClickListener(new View.OnClickListener()	{
				@Override
		        public void onClick(View view)	{
					DeviceSettings.getInstance(context).saveAutoConfigWalkthrough(false);
					DeviceSettings.getInstance(context).loadAutoConfigWalkthrough();
					AppState.isFirstRun = false;
					listener.updateDevice(profile, profileIndex, profiles);
				}
			});
			
			AppState.expandTouchArea((View) autoConfigActionText.getParent(), autoConfigActionText, 100);
			autoConfigActionText.setOnClickListener(new View.OnClickListener()	{
				@Override
		        public void onClick(View view)	{
		        	DeviceSettings.getInstance(context).saveAutoConfigWalkthrough(false);
		        	DeviceSettings.getInstance(context).loadAutoConfigWalkthrough();
		        	AppState.isFirstRun = false;
		        	listener.updateDevice(profile, profileIndex, profiles);
				}
			});

			// When configured the page uses walkthroughImages, otherwise walkthroughTabletImages;
			// both arrays are indexed by the same position.
			if (AppState.isConfigured)	{
				pagerImage.setBackgroundResource(walkthroughImages[position]);
			} else {
				pagerImage.setBackgroundResource(walkthroughTabletImages[position]);
			}
		}
		
		container.addView(view);
		return view;
	}
		
	@Override
	public void destroyItem(ViewGroup container, int position, Object rawObject){
		// Removes the page view that instantiateItem returned as its key.
		container.removeView((View) rawObject);
	}	
}
