/*
 * Drives a two-page ViewPager walkthrough about limiting and blocking a device's internet access.
 * instantiateItem builds each page. Page 0 reveals the limit views, and its action moves the pager
 * to page 1. Page 1 reveals the block views, and its action hands the stored device profile, index
 * and list to the hosting listener. Every action also saves the walkthrough setting as false and
 * clears AppState.isFirstRun, which the constructor sets to true.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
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

public class InternetBlockWalkthroughAdapter extends PagerAdapter
		implements IconPagerAdapter {

	private static final String TAG = InternetBlockWalkthroughAdapter.class
			.getSimpleName();

	/**
	 * Holds two entries, one per page. getCount returns the length of bgResIds, so adding a page
	 * means extending both arrays and the switch in instantiateItem.
	 */
	private int[] bgResIds;
	private int[] tabletBgResIds;
	/**
	 * actionText and the view fields below are reassigned whenever a page is built, so they hold
	 * only the most recently instantiated page's views.
	 */
	private SpannableString actionText;
	private ImageView pagerImage;
	private TextView limitText;
	private TextView blockText;
	private TextView limitTitle;
	private TextView limitActionText;
	private TextView blockActionText;
	private ImageView limitActionImage;
	private ImageView blockActionImage;
	private ViewPager viewPager;
	private EndDeviceProfile profile;
	private ArrayList<EndDeviceProfile> profileList;
	private int profileIndex;
	LayoutInflater inflater;
	Context context;

	private DeviceProfileListener listener;

	public InternetBlockWalkthroughAdapter(Context context, ViewPager pager,
			EndDeviceProfile profile, int index,
			ArrayList<EndDeviceProfile> profiles) {

		AppState.isFirstRun = true;

		this.context = context;
		viewPager = pager;

		bgResIds = new int[] { R.drawable.walkthrough_05,
				R.drawable.walkthrough_06 };
		tabletBgResIds = new int[] { R.drawable.walkthrough_tablet_05,
				R.drawable.walkthrough_tablet_06 };

		// The context must implement DeviceProfileListener, or this cast throws ClassCastException
		// during construction.
		listener = (DeviceProfileListener) context;
		this.profile = profile;
		this.profileIndex = index;
		this.profileList = profiles;

	}

	@Override
	public int getCount() {
		return bgResIds.length;
	}

	@Override
	public int getIconResId(int position) {
		// No page has an icon; 0 is returned for every position.
		return 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The page is inflated with attachToRoot false, so it is added to the container exactly
		// once, by addView at the end of this method.
		View view = inflater.inflate(
				R.layout.adapter_internet_block_walkthrough_pager_item,
				container, false);
		pagerImage = (ImageView) view.findViewById(R.id.walthrouth_pager_image);

		Log.d(TAG, "instantiateItem  on = " + position);

		switch (position) {
		case 0:
			limitText = (TextView) view
					.findViewById(R.id.walkthrough_internet_limit);
			limitActionImage = (ImageView) view
					.findViewById(R.id.walkthrough_internet_limit_action_image);
			limitActionText = (TextView) view
					.findViewById(R.id.walkthrough_internet_limit_action_text);
			limitTitle = (TextView) view
					.findViewById(R.id.walkthrough_internet_limit_title);

			limitText.setVisibility(View.VISIBLE);
			limitActionImage.setVisibility(View.VISIBLE);
			limitActionText.setVisibility(View.VISIBLE);
			limitTitle.setVisibility(View.VISIBLE);

			actionText = new SpannableString(context.getResources().getString(R.string.walkthrough_action_text));
			actionText.setSpan(new UnderlineSpan(), 0, actionText.length(), 0);
			limitActionText.setText(actionText);

			AppState.expandTouchArea((View) limitActionImage.getParent(), limitActionImage, 100);
			// The image and the text end the first page the same way: the walkthrough setting is
			// stored as false and isFirstRun is cleared before the pager moves to page 1.
			limitActionImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeviceSettings.getInstance(context).saveInternetBlockWalkthrough(false);
					AppState.isFirstRun = false;
					viewPager.setCurrentItem(1);
				}
			});

			AppState.expandTouchArea((View) limitActionText.getParent(), limitActionText, 100);
			limitActionText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeviceSettings.getInstance(context).saveInternetBlockWalkthrough(false);
					AppState.isFirstRun = false;
					viewPager.setCurrentItem(1);
				}
			});

			// When AppState.isConfigured is set, the page uses bgResIds; otherwise it uses the
			// tablet-named array. Position indexes both, here entry 0.
			if (AppState.isConfigured)
				pagerImage.setBackgroundResource(bgResIds[position]);
			else
				pagerImage.setBackgroundResource(tabletBgResIds[position]);

			break;
		case 1:
			blockText = (TextView) view
					.findViewById(R.id.walkthrough_internet_block);
			blockActionImage = (ImageView) view
					.findViewById(R.id.walkthrough_internet_block_action_image);
			blockActionText = (TextView) view
					.findViewById(R.id.walkthrough_internet_block_action_text);

			blockText.setVisibility(View.VISIBLE);
			blockActionImage.setVisibility(View.VISIBLE);
			blockActionText.setVisibility(View.VISIBLE);

			actionText = new SpannableString(context.getResources().getString(R.string.walkthrough_action_text));
			actionText.setSpan(new UnderlineSpan(), 0, actionText.length(), 0);
			blockActionText.setText(actionText);

			AppState.expandTouchArea((View) blockActionImage.getParent(), blockActionImage, 100);
			blockActionImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeviceSettings.getInstance(context).saveInternetBlockWalkthrough(false);
					AppState.isFirstRun = false;
					// Passes the profile, index and list given to the constructor to the host
					// unchanged.
					listener.updateDevice(profile, profileIndex, profileList);
				}
			});

			AppState.expandTouchArea((View) blockActionText.getParent(), blockActionText, 100);
			blockActionText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeviceSettings.getInstance(context).saveInternetBlockWalkthrough(false);
					AppState.isFirstRun = false;
					listener.updateDevice(profile, profileIndex, profileList);
				}
			});

			if (AppState.isConfigured)
				pagerImage.setBackgroundResource(bgResIds[position]);
			else
				pagerImage.setBackgroundResource(tabletBgResIds[position]);

			break;
		// Positions past 1 get the inflated layout without any setup. getCount returns 2, so the
		// pager does not request them.
		default:
			break;
		}

		container.addView(view);
		// The page view itself is the key object. That is why isViewFromObject compares by
		// identity and destroyItem casts the key back to a View to remove it.
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

}
