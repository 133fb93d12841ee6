/*
 * Lists parental-control schedule profiles, one row each, showing on/off state, name, start and
 * stop times and the repeat days. getView inflates a fresh row on each call without reusing
 * convertView, wraps it in a ViewHolder and records that holder at the row's position so callers
 * can reach the row's views through getHolder. The repeat text is built by formatRepeatDays, and
 * then English day abbreviations in it are replaced with localized strings. The row view and each
 * child view are tagged with the row position.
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

import com.telvetor.android.jni.model.ParentalControlProfile;
import com.telvetor.oneconnect.R;

import java.util.ArrayList;

public class ScheduleListAdapter extends BaseAdapter {
    private static final String TAG = ScheduleListAdapter.class.getSimpleName();
    private Context context;
    /**
     * itemView and holder refer to the row built by the most recent getView call.
     */
    private View itemView;
    private ViewHolder holder;
    private ArrayList<ParentalControlProfile> profiles;
    private ArrayList<ViewHolder> holders;

    public ScheduleListAdapter(Context context, ArrayList<ParentalControlProfile> profiles) {
        super();
        this.context = context;
        this.profiles = profiles;
        holders = new ArrayList<ViewHolder>();
    }

    /**
     * Turns a comma-separated day list into display text: commas get a following space and the
     * text is prefixed with the schedule_repeat_on string and a space, so Mon,Wed becomes that
     * string followed by Mon, Wed.
     */
    private String formatRepeatDays(String days) {
        days.split(",");
        days = days.replace(",", ", ");
        String newDays;

        newDays = context.getResources().getString(R.string.schedule_repeat_on) + " " + days;
        newDays = newDays + "";
        return newDays;
    }

    /**
     * holders keeps the most recently created holder for each row position. Its indices follow
     * the row position.
     */
    public ViewHolder getHolder(int position) {
        // Returns null for a position skipped by padding and throws for a position at or past the
        // list's size, so callers need the row to have been rendered first.
        return holders.get(position);
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        profiles.get(position);

        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemView = inflater.inflate(R.layout.adapter_schedule_list_item, null);

        holder = new ViewHolder(itemView);
        // Pads with nulls so set works when rows are rendered out of order; rendering position 5
        // first adds six nulls and then sets index 5.
        while (holders.size() <= position)
            holders.add(null);
        holders.set(position, holder);

        itemView.setTag(position);
        // Only the exact status string 1 shows the on icon; every other value shows the off icon.
        if (profiles.get(position).getStatus().equals("1"))
            holder.enableIcon.setImageResource(R.drawable.icon_schedule_on);
        else
            holder.enableIcon.setImageResource(R.drawable.icon_schedule_off);
        holder.enableIcon.setTag(position);
        holder.contentLayout.setTag(position);
        holder.nameText.setText(profiles.get(position).getProfileName());
        holder.nameText.setTag(position);
        // Hour and minute are joined with a colon exactly as the getters return them; no padding
        // is added here.
        holder.startTimeText.setText(profiles.get(position).getSchedulingTimeStartHour() + ":" + profiles.get(position).getSchedulingTimeStartMin());
        holder.startTimeText.setTag(position);
        holder.endTimeText.setText(profiles.get(position).getSchedulingTimeStopHour() + ":" + profiles.get(position).getSchedulingTimeStopMin());
        holder.endTimeText.setTag(position);
        String repeatDays = formatRepeatDays(profiles.get(position).getSchedulingDays());

        // replace swaps every occurrence of each English three-letter day for its localized
        // string; each contains check only skips the call when the day is absent.
        if (repeatDays.contains("Sun"))
            repeatDays = repeatDays.replace("Sun", context.getResources().getString(R.string.schedule_sun_low));
        if (repeatDays.contains("Mon"))
            repeatDays = repeatDays.replace("Mon", context.getResources().getString(R.string.schedule_mon_low));
        if (repeatDays.contains("Tue"))
            repeatDays = repeatDays.replace("Tue", context.getResources().getString(R.string.schedule_tue_low));
        if (repeatDays.contains("Wed"))
            repeatDays = repeatDays.replace("Wed", context.getResources().getString(R.string.schedule_wed_low));
        if (repeatDays.contains("Thu"))
            repeatDays = repeatDays.replace("Thu", context.getResources().getString(R.string.schedule_thu_low));
        if (repeatDays.contains("Fri"))
            repeatDays = repeatDays.replace("Fri", context.getResources().getString(R.string.schedule_fri_low));
        if (repeatDays.contains("Sat"))
            repeatDays = repeatDays.replace("Sat", context.getResources().getString(R.string.schedule_sat_low));
        holder.repeatText.setText(repeatDays);
        holder.repeatText.setTag(position);

        return itemView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates, so the next getView calls rebuild every row from the current profiles
        // list.
        super.notifyDataSetChanged();
    }

    /**
     * Non-static inner class, so each holder also keeps a reference to the adapter; it looks up
     * the six row views once when built.
     */
    public class ViewHolder {
        public LinearLayout contentLayout;
        public ImageView enableIcon;
        public TextView nameText;
        public TextView startTimeText;
        public TextView endTimeText;
        public TextView repeatText;

        public ViewHolder(View view) {
            this.contentLayout = (LinearLayout) view.findViewById(R.id.schedule_list_item_content_linearlayout);
            this.enableIcon = (ImageView) view.findViewById(R.id.schedule_list_item_enable);
            this.nameText = (TextView) view.findViewById(R.id.schedule_list_item_name);
            this.startTimeText = (TextView) view.findViewById(R.id.schedule_list_item_start_time);
            this.endTimeText = (TextView) view.findViewById(R.id.schedule_list_item_end_time);
            this.repeatText = (TextView) view.findViewById(R.id.schedule_list_item_repeat);
        }
    }
}
