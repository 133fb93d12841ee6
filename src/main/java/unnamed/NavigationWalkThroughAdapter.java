/*
 * Supplies a single-page walkthrough to a ViewPager for the gateway information screen. The
 * constructor sets AppState.isFirstRun and fixes one phone image and one tablet image.
 * instantiateItem inflates the page, picks its title from AppState.selectedIndex, and wires the
 * action image and text. A tap on either stores the walkthrough setting as false, clears the
 * first-run and dual-band flags, and asks the hosting context to open the home network fragment.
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

import com.telvetor.oneconnect.R;
import android.support.v4.view.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

public class NavigationWalkThroughAdapter extends PagerAdapter implements IconPagerAdapter {
  private static final String TAG = NavigationWalkThroughAdapter.class.getSimpleName();

  Context context;
  LayoutInflater inflater;
  private ImageView pagerImage;
  private SpannableString actionText;
  private ViewPager pager;

  private ImageView gatewayInfoActionImage;

  private TextView gatewayInfoText;
  private TextView gatewayInfoActionText;

  private int[] pageImages;
  private int[] tabletPageImages;
  private DeviceProfileListener navigator;

  public NavigationWalkThroughAdapter(Context context, ViewPager pager) {
    AppState.isFirstRun = true;

    this.context = context;
    this.pager = pager;

    int[] devicePageImages = {R.drawable.walkthrough_08};
    int[] tabletDevicePageImages = {R.drawable.walkthrough_tablet_08};

    this.pageImages = devicePageImages;
    this.tabletPageImages = tabletDevicePageImages;

    // The context must implement DeviceProfileListener, otherwise this cast throws
    // ClassCastException when the adapter is created.
    this.navigator = (DeviceProfileListener) context;
  }

  @Override
  public int getCount() {
    // Always 1, so instantiateItem is only asked for position 0.
    return this.pageImages.length;
  }

  @Override
  public int getIconResId(int position) {
    return 0;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    View itemView = inflater.inflate(R.layout.adapter_navigation_walkthrough_pager_item, container, false);

    gatewayInfoText = (TextView) itemView.findViewById(R.id.walkthrough_gateway_info);
    pagerImage = (ImageView) itemView.findViewById(R.id.walthrouth_pager_image);

    // A selectedIndex of 1 gets the toolbar_title_pla_ap_information string; any other value,
    // including 0, gets the gateway information title.
    if (AppState.selectedIndex == 1) {
      gatewayInfoText.setText(context.getResources().getString(R.string.toolbar_title_pla_ap_information));
    } else {
      gatewayInfoText.setText(context.getResources().getString(R.string.toolbar_title_gateway_information));
    }

    Log.d(TAG, "instantiateItem  on = " + position);

    // Only position 0 is handled; any other position would come back with its title set but no
    // image and no tap handling.
    switch (position) {
      case 0:
        gatewayInfoActionImage = (ImageView) itemView.findViewById(R.id.walkthrough_gateway_info_action_image);
        gatewayInfoActionText = (TextView) itemView.findViewById(R.id.walkthrough_gateway_info_action_text);
        // Underlines the whole action string, from index 0 to its length, before it is shown.
        actionText = new SpannableString(context.getResources().getString(R.string.walkthrough_action_text));
        actionText.setSpan(new UnderlineSpan(), 0, actionText.length(), 0);
        gatewayInfoActionText.setText(actionText);

        // Extend the image and text touch area.
        AppState.expandTouchArea((View) gatewayInfoActionImage.getParent(), gatewayInfoActionImage, 100);
        gatewayInfoActionImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Unlike the My Network walkthrough handlers, this saves the setting without reloading
            // it, and it also resets AppState.isDualBand before leaving.
            DeviceSettings.getInstance(context).saveNavigationGwWalkthrough(false);
            AppState.isFirstRun = false;
            AppState.isDualBand = false;
            navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
          }
        });

        AppState.expandTouchArea((View) gatewayInfoActionText.getParent(), gatewayInfoActionText, 100);
        gatewayInfoActionText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveNavigationGwWalkthrough(false);
            AppState.isFirstRun = false;
            AppState.isDualBand = false;
            navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
          }
        });

        if (AppState.isConfigured) {
          // With AppState.isConfigured true the pageImages entry is used, otherwise the tablet
          // entry at the same index.
          pagerImage.setBackgroundResource(this.pageImages[position]);
        } else {
          pagerImage.setBackgroundResource(this.tabletPageImages[position]);
        }

        break;
    }

    // The page view is added here and returned as its own key, which lets isViewFromObject compare
    // by identity and destroyItem remove it by casting.
    container.addView(itemView);

    return itemView;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
