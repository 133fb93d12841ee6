/*
 * Builds the pages of a first-run walkthrough shown in a ViewPager. Each position inflates one
 * layout with a background image, a title, and an underlined action text with an action image. The
 * constructor fixes the page count by choosing the image arrays: four pages when the app version
 * reads 2.3 (ignoring case), three otherwise. instantiateItem shows only the views for the
 * requested position and wires both action views. A tap stores the walkthrough setting as false,
 * clears AppState.isFirstRun and moves the pager forward; on the final page it instead asks the
 * hosting context to open the home network fragment.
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

import com.telvetor.oneconnect.R;
import android.support.v4.view.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

public class MyNetworkWalkThroughAdapter extends PagerAdapter implements IconPagerAdapter {
  private static final String TAG = MyNetworkWalkThroughAdapter.class.getSimpleName();

  /**
   * Used for inflating, resources and DeviceSettings. The constructor also casts it to
   * DeviceProfileListener, so it must implement that interface or construction throws
   * ClassCastException.
   */
  Context context;
  LayoutInflater inflater;
  /**
   * These view fields are reassigned on every instantiateItem call, so they refer to the views of
   * the page built most recently, which is not necessarily the page on screen.
   */
  private ImageView pagerImage;
  private SpannableString actionText;
  private ViewPager pager;

  private TextView trafficTitle;
  private TextView connectedNumberTitle;
  private TextView wifiSignalText;
  private TextView wifiBlockedTitle;
  private TextView unauthorizedTitle;

  private ImageView trafficActionImage;
  private ImageView connectedNumberActionImage;
  private ImageView wifiBlockedActionImage;
  private ImageView unauthorizedActionImage;

  private TextView trafficActionText;
  private TextView connectedNumberActionText;
  private TextView wifiBlockedActionText;
  private TextView unauthorizedActionText;

  /**
   * Parallel arrays indexed by page position; both constructor branches give them equal lengths,
   * which instantiateItem relies on when it reads the tablet array at the same index that getCount
   * bounds through pageImages.
   */
  private int[] pageImages;
  private int[] tabletPageImages;
  private DeviceProfileListener navigator;

  public MyNetworkWalkThroughAdapter(Context context, ViewPager pager) {
    // Marks the walkthrough as in progress; every action tap in instantiateItem sets it back to
    // false.
    AppState.isFirstRun = true;

    this.context = context;
    this.pager = pager;
    // Starts the pager at the first page.
    pager.setCurrentItem(0);

    // The version string decides whether the fourth page, walkthrough_07, exists. The same test in
    // the page 2 handlers must stay in step with this one, or page 2 would advance to a missing
    // page or skip an existing one.
    if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
      int[] devicePageImages = {R.drawable.walkthrough_01, R.drawable.walkthrough_02, R.drawable.walkthrough_03,
          R.drawable.walkthrough_07};
      int[] tabletDevicePageImages = {R.drawable.walkthrough_tablet_01, R.drawable.walkthrough_tablet_02,
          R.drawable.walkthrough_tablet_03, R.drawable.walkthrough_tablet_07};

      this.pageImages = devicePageImages;
      this.tabletPageImages = tabletDevicePageImages;
    } else {
      int[] devicePageImages = {R.drawable.walkthrough_01, R.drawable.walkthrough_02, R.drawable.walkthrough_03};
      int[] tabletDevicePageImages = {R.drawable.walkthrough_tablet_01, R.drawable.walkthrough_tablet_02,
          R.drawable.walkthrough_tablet_03};

      this.pageImages = devicePageImages;
      this.tabletPageImages = tabletDevicePageImages;
    }

    // Kept so the final page can hand control back to the hosting context through navigateTo.
    this.navigator = (DeviceProfileListener) context;
  }

  @Override
  public int getCount() {
    // Example: version 2.3 gives 4, so positions 0 to 3 are built; any other version gives 3, and
    // case 3 is never reached.
    return this.pageImages.length;
  }

  @Override
  public int getIconResId(int position) {
    // Every page uses the same indicator, so there is no per-page icon.
    return 0;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Inflating with attachToRoot false and adding the view explicitly below keeps the returned
    // object identical to the page view, which isViewFromObject depends on.
    this.inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
    View itemView = inflater.inflate(
        R.layout.adapter_my_network_walkthrough_pager_item, container, false);

    pagerImage = (ImageView) itemView.findViewById(R.id.walthrouth_pager_image);
    // A fresh copy of the action string is built per page and underlined from index 0 to its full
    // length; whichever action text the chosen case fills receives it.
    actionText = new SpannableString(context.getResources().getString(R.string.walkthrough_action_text));
    actionText.setSpan(new UnderlineSpan(), 0, actionText.length(), 0);

    // The layout holds the controls for every page; each case finds and makes visible only its own
    // title, action image and action text. A position outside these cases gets only the inflated
    // layout, with no image set and no taps wired.
    switch (position) {
      case 0:
        trafficTitle = (TextView) itemView.findViewById(R.id.walkthrough_traffic);
        trafficActionImage = (ImageView) itemView.findViewById(R.id.walkthrough_traffic_action_image);
        trafficActionText = (TextView) itemView.findViewById(R.id.walkthrough_traffic_action_text);
        trafficTitle.setVisibility(View.VISIBLE);
        trafficActionImage.setVisibility(View.VISIBLE);
        trafficActionText.setVisibility(View.VISIBLE);
        trafficActionText.setText(actionText);

        // Extend the image and text touch area.
        AppState.expandTouchArea((View) trafficActionImage.getParent(), trafficActionImage, 100);
        trafficActionImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Stores false for the walkthrough setting and reloads it through DeviceSettings
            // before the pager moves on to page 1.
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            pager.setCurrentItem(1);
          }
        });

        AppState.expandTouchArea((View) trafficActionText.getParent(), trafficActionText, 100);
        trafficActionText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            pager.setCurrentItem(1);
          }
        });

        if (AppState.isConfigured) {
          // With AppState.isConfigured true the pageImages set is used, otherwise the tablet set,
          // always at the same index as the position.
          pagerImage.setBackgroundResource(this.pageImages[position]);
        } else {
          pagerImage.setBackgroundResource(this.tabletPageImages[position]);
        }

        break;
      case 1:
        connectedNumberTitle = (TextView) itemView.findViewById(R.id.walkthrough_connected_number);
        connectedNumberActionImage = (ImageView) itemView.findViewById(R.id.walkthrough_connected_number_action_image);
        connectedNumberActionText = (TextView) itemView.findViewById(R.id.walkthrough_connected_number_action_text);
        connectedNumberTitle.setVisibility(View.VISIBLE);
        connectedNumberActionImage.setVisibility(View.VISIBLE);
        connectedNumberActionText.setVisibility(View.VISIBLE);
        connectedNumberActionText.setText(actionText);

        // Extend the image and text touch area.
        AppState.expandTouchArea((View) connectedNumberActionImage.getParent(), connectedNumberActionImage, 100);
        connectedNumberActionImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            // Page 1 advances to page 2.
            pager.setCurrentItem(2);
          }
        });

        AppState.expandTouchArea((View) connectedNumberActionText.getParent(), connectedNumberActionText, 100);
        connectedNumberActionText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            pager.setCurrentItem(2);
          }
        });

        if (AppState.isConfigured) {
          pagerImage.setBackgroundResource(this.pageImages[position]);
        } else {
          pagerImage.setBackgroundResource(this.tabletPageImages[position]);
        }

        break;
      case 2:
        wifiBlockedTitle = (TextView) itemView.findViewById(R.id.walkthrough_wifi_blocked);
        wifiSignalText = (TextView) itemView.findViewById(R.id.walkthrough_wifi_signal_text);
        wifiBlockedActionImage = (ImageView) itemView.findViewById(R.id.walkthrough_wifi_blocked_action_image);
        wifiBlockedActionText = (TextView) itemView.findViewById(R.id.walkthrough_wifi_blocked_action_text);
        wifiSignalText.setVisibility(View.VISIBLE);
        wifiBlockedTitle.setVisibility(View.VISIBLE);
        wifiBlockedActionImage.setVisibility(View.VISIBLE);
        wifiBlockedActionText.setVisibility(View.VISIBLE);
        wifiBlockedActionText.setText(actionText);

        // Extend the image and text touch area.
        AppState.expandTouchArea((View) wifiBlockedActionImage.getParent(), wifiBlockedActionImage, 100);
        wifiBlockedActionImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            // Page 2 is the last page unless the version is 2.3; in that case it advances to page
            // 3, otherwise it leaves the walkthrough through the hosting context.
            if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
              pager.setCurrentItem(3);
            } else {
              navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
            }
          }
        });

        AppState.expandTouchArea((View) wifiBlockedActionText.getParent(), wifiBlockedActionText, 100);
        wifiBlockedActionText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;

            // Must match the test in the image handler above so both tap targets on page 2 lead to
            // the same place.
            if (AppState.featureInfo.getAppVersion().equalsIgnoreCase("2.3")) {
              pager.setCurrentItem(3);
            } else {
              navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
            }
          }
        });

        if (AppState.isConfigured) {
          pagerImage.setBackgroundResource(this.pageImages[position]);
        } else {
          pagerImage.setBackgroundResource(this.tabletPageImages[position]);
        }

        break;
      case 3:
        unauthorizedTitle = (TextView) itemView.findViewById(R.id.walkthrough_unauthorized);
        unauthorizedActionImage = (ImageView) itemView.findViewById(R.id.walkthrough_unauthorized_action_image);
        unauthorizedActionText = (TextView) itemView.findViewById(R.id.walkthrough_unauthorized_action_text);
        unauthorizedTitle.setVisibility(View.VISIBLE);
        unauthorizedActionImage.setVisibility(View.VISIBLE);
        unauthorizedActionText.setVisibility(View.VISIBLE);
        unauthorizedActionText.setText(actionText);

        // Extend the image and text touch area.
        AppState.expandTouchArea((View) unauthorizedActionImage.getParent(), unauthorizedActionImage, 100);
        unauthorizedActionImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            // Page 3 exists only for version 2.3 and is the last page, so both of its actions
            // leave for the home network fragment.
            navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
          }
        });

        AppState.expandTouchArea((View) unauthorizedActionText.getParent(), unauthorizedActionText, 100);
        unauthorizedActionText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            DeviceSettings.getInstance(context).saveMyNetworkWalkthrough(false);
            DeviceSettings.getInstance(context).loadMyNetworkWalkthrough();
            AppState.isFirstRun = false;
            navigator.navigateTo(AppState.FragmentType.MYHOMENETWORKFRAGMENT);
          }
        });

        if (AppState.isConfigured) {
          pagerImage.setBackgroundResource(this.pageImages[position]);
        } else {
          pagerImage.setBackgroundResource(this.tabletPageImages[position]);
        }

        break;
    }

    // The page is added to the container here, and the same view is returned as the page key.
    container.addView(itemView);

    return itemView;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The key is the page view returned by instantiateItem, so it can be cast and removed
    // directly.
    container.removeView((View) object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Identity comparison works because instantiateItem returns the page view itself as its key.
    return view == object;
  }
}
