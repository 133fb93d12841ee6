/*
 * Supplies the three pages of a tutorial pager, each showing an image, a title and a description.
 * getCount comes from the length of pageImages, and instantiateItem inflates a new page on every
 * call, fills it for position 0 to 2 and attaches it to the container, from which destroyItem
 * later removes it. The page's identity object is the inflated view itself.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvetor.oneconnect.R;

import java.util.HashMap;
import android.support.v4.view.PagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

public class TutorialPagerAdapter extends PagerAdapter implements IconPagerAdapter {

    private static final String TAG = TutorialPagerAdapter.class.getSimpleName();
    Context context;
    LayoutInflater inflater;
    /**
     * These three fields are reassigned for each page built, so they point at the views of the
     * page inflated last.
     */
    private ImageView image;
    private TextView title;
    private TextView description;
    private int[] pageImages;
    private HashMap<Integer, View> cachedViews = new HashMap<Integer, View>();

    public TutorialPagerAdapter(Context context) {
        this.context = context;
        // The array order is the page order: entry 0 is the first page's image, and its length
        // sets the page count.
        pageImages = new int[]{R.drawable.tutorial_1, R.drawable.tutorial_2, R.drawable.tutorial_3};
    }

    @Override
    public int getCount() {
        return pageImages.length;
    }

    @Override
    public int getIconResId(int position) {
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.adapter_product_tour_pager_item,
                container, false);
        image = (ImageView) view.findViewById(R.id.welcome_pager_image);
        title = (TextView) view.findViewById(R.id.welcome_pager_title);
        description = (TextView) view.findViewById(R.id.welcome_pager_description);
        // Each case pairs the image at that index with its own title and description strings; a
        // position above 2 would keep the layout's defaults, but getCount limits positions to 0 to
        // 2.
        switch (position) {
            case 0:
                image.setBackgroundResource(pageImages[position]);
                title.setText(context.getString(R.string.welcome_my_home_network_title));
                description.setText(context.getString(R.string.welcome_my_home_network_description));
                break;
            case 1:
                image.setBackgroundResource(pageImages[position]);
                title.setText(context.getString(R.string.welcome_guest_wifi_access_title));
                description.setText(context.getString(R.string.welcome_guest_wifi_access_description));
                break;
            case 2:
                image.setBackgroundResource(pageImages[position]);
                title.setText(context.getString(R.string.welcome_auto_configuration_title));
                description.setText(context.getString(R.string.welcome_auto_configuration_description));
                break;
        }
        // The view is added before returning because it is both the displayed page and the key
        // that isViewFromObject later compares.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so this is a plain identity
        // check.
        return view == object;
    }
}
