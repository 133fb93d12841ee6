/*
 * Supplies a three-page welcome pager in which each page is a freshly inflated layout. Each page
 * shows a tutorial image plus a title and description chosen by position. The page count comes
 * from the image array, so the switch has to cover every index of that array. Each page view is
 * added to the container when created and removed when destroyed, and the view itself serves as
 * the key the pager uses to match pages.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvetor.oneconnect.R;
import android.support.v4.view.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

public class WelcomePagerAdapter extends PagerAdapter implements IconPagerAdapter	{
	Context context;
	LayoutInflater inflater;	
	private ImageView image;
	private int[] images;
	private TextView titleText;
	private TextView descriptionText;
	
	public WelcomePagerAdapter(Context context){ 
		this.context = context;
		images = new int[]{R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};
	}
		
	@Override
	public int getCount(){
		return images.length;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object rawObject){ 
		// This identity check works because instantiateItem returns the page view itself as its
		// key.
		return view == rawObject;
	}

	@Override
	public int getIconResId(int position){
	    // The indicator receives 0, which is not a valid resource id, for every page.
	    return 0;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing the container supplies layout params, and false leaves the view unattached
		// because addView below attaches it.
		View view = inflater.inflate(R.layout.adapter_welcome_pager_item, container, false);
					
		image = (ImageView) view.findViewById(R.id.welcome_pager_image);
		titleText = (TextView) view.findViewById(R.id.welcome_pager_title);
		descriptionText = (TextView) view.findViewById(R.id.welcome_pager_description);
		
		if (AppState.isConfigured)
			image.setBackgroundResource(images[position]);
		else
			image.setBackgroundResource(images[position]);

		// Positions 0 to 2 line up with the three entries of images.
		switch (position){
		case 0:
			titleText.setText(context.getResources().getString(R.string.welcome_my_home_network_title));
			descriptionText.setText(context.getResources().getString(R.string.welcome_my_home_network_description));
			break;
		case 1:
			titleText.setText(context.getResources().getString(R.string.welcome_guest_wifi_access_title));
			descriptionText.setText(context.getResources().getString(R.string.welcome_guest_wifi_access_description));
			break;
		case 2:
			titleText.setText(context.getResources().getString(R.string.welcome_auto_configuration_title));
			descriptionText.setText(context.getResources().getString(R.string.welcome_auto_configuration_description));
			break;
		}
		
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object rawObject)	{
		container.removeView((View) rawObject);
	}
}
