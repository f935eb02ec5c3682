/*
 * Renders CalvaviaCallHistory rows, each with a time, a place-and-address line and a call button.
 * Rows are inflated once and reused through a view holder kept in the row's tag. Every button
 * shares one caller-supplied listener and carries its row position as its tag, so the listener
 * finds the row from the clicked view. Each view handed out is remembered weakly so recycle can
 * release them later.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obmevik.util.RecycleEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HistoryTodayAdapter extends ArrayAdapter<CalvaviaCallHistory> {

    /**
     * Shared by all rows; it must read the Integer position from the button's tag to know which
     * row was pressed.
     */
    private final View.OnClickListener btClickListener;
    /**
     * Weak references let views the list has dropped be collected. A reused view is added again on
     * each getView call, so the same view can appear several times.
     */
    private List<WeakReference<View>> mRecycleList = new ArrayList();

    /**
     * Resource id 0 is passed because getView inflates row_history_today itself and never uses
     * ArrayAdapter's default layout.
     */
    public HistoryTodayAdapter(Context context, ArrayList<CalvaviaCallHistory> list_call, View.OnClickListener btListener) {
        super(context, 0, list_call);

        btClickListener = btListener;
    }

    /**
     * Caches the three views found in a row so reused rows skip findViewById.
     */
    public class CallHistoryViewHolder {
        public TextView tv_time, tv_place;
        public Button bt_call;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CalvaviaCallHistory call = getItem(position);
        TextView tv_time = null, tv_place = null;
        Button bt_call = null;

        try {
            if (convertView == null) {
                CallHistoryViewHolder callHistoryViewHolder = new CallHistoryViewHolder();
                // attachToRoot is false: the parent's layout params apply, but the list adds the
                // row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_history_today, parent, false);
                if (call != null) {
                    tv_time = (TextView) convertView.findViewById(R.id.tv_history_today_time);
                    tv_place = (TextView) convertView.findViewById(R.id.tv_history_today_place);
                    bt_call = (Button) convertView.findViewById(R.id.bt_history_today_call);
                    // A focusable button inside a list row takes focus away from the row and stops
                    // row clicks; making it non-focusable keeps both working.
                    bt_call.setFocusable(false);

                    callHistoryViewHolder.tv_time = tv_time;
                    callHistoryViewHolder.tv_place = tv_place;
                    callHistoryViewHolder.bt_call = bt_call;

                    convertView.setTag(callHistoryViewHolder);
                }
            } else {
                CallHistoryViewHolder callHistoryViewHolder = (CallHistoryViewHolder) convertView.getTag();
                tv_time = callHistoryViewHolder.tv_time;
                tv_place = callHistoryViewHolder.tv_place;
                bt_call = callHistoryViewHolder.bt_call;
            }

            if (call != null) {
                // Fixed colours for the time text; the place is wrapped in a FONT tag of its own
                // colour.
                tv_time.setTextColor(Color.parseColor("#FF9933"));
                tv_time.setText(call.time);

                tv_place.setTextColor(Color.parseColor("#DDDDDD"));
                // Example: place "Station" and address "Main St" become "<FONT
                // color=#FFFF64>Station</FONT>&nbsp;Main St", with the place coloured and a
                // non-breaking space before the address.
                tv_place.setText(Html.fromHtml("<FONT color=#FFFF64>" + call.place + "</FONT>&nbsp;" + call.address));
            }
        } catch (Exception e) {
            Log.e("DEBUG", Log.getStackTraceString(e));
        }

        // Tag and listener are set on every call, for new and reused rows alike, so a recycled
        // button always holds its current position.
        bt_call.setTag(position);
        bt_call.setOnClickListener(btClickListener);

        mRecycleList.add(new WeakReference(convertView));
        return convertView;
    }

    /**
     * Passes every remembered view to RecycleEx; entries whose views were already collected yield
     * null from get.
     */
    public void recycle() {
        for (WeakReference<View> item : mRecycleList) {
            RecycleEx.recursiveRecycle(item.get());
        }
    }
}
