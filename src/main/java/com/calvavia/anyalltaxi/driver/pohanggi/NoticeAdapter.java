/*
 * Renders notice rows for a list view, each showing a notice's title and content in dark gray. The
 * content area is shown with an open icon, or hidden with a closed icon, according to the item's
 * gbOpen flag. getView inflates a row once, caches its child views in a holder kept as the view
 * tag, and refills them on each reuse. Each returned row is also kept through a weak reference, so
 * recycle can later pass every remembered row to RecycleEx.recursiveRecycle.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmevik.util.RecycleEx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NoticeAdapter extends ArrayAdapter<CalvaviaNotice> {
	public boolean gbSetMode;
	
	// 리스트뷰 사용시 뷰홀더 패턴을 사용하면 속도가 훨씬 빨라진다
    public class NoticeViewHolder {
        public ImageView iv_icon;
        public TextView tv_title;
        public TextView tv_content;
        public LinearLayout linear_content;
    }
	
	public NoticeAdapter(Context context, ArrayList<CalvaviaNotice> list_notice) {
		super(context, 0, list_notice);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
   		ImageView iv_icon = null;
   		TextView tv_title = null;
   		TextView tv_content = null;
   		LinearLayout linear_content = null;

   		CalvaviaNotice item = getItem(position);
       	try {
       		NoticeViewHolder holder = null;
           	// A null convertView means there is no row to reuse, so one is inflated with
           	// attachToRoot false and the list view attaches it itself.
           	if( convertView == null ) {
               	holder = new NoticeViewHolder();

           		convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_notice, parent, false);
            	
   				if( item != null ) {
   		            iv_icon = (ImageView)convertView.findViewById(R.id.iv_notice_left);
   		            tv_title = (TextView)convertView.findViewById(R.id.tv_notice_title);
   		            tv_content = (TextView)convertView.findViewById(R.id.tv_notice_content);
   		            linear_content = (LinearLayout)convertView.findViewById(R.id.layout_notice_content);

	                holder.iv_icon = iv_icon;
	                holder.tv_title = tv_title;
	                holder.tv_content = tv_content;
	                holder.linear_content = linear_content;
	                convertView.setTag(holder);
   				}
           	} else {
               	holder = (NoticeViewHolder) convertView.getTag();

               	iv_icon = holder.iv_icon;
               	tv_title = holder.tv_title;
               	tv_content = holder.tv_content;
               	linear_content = holder.linear_content;
           	}

        	// Every field is set on each call because a reused row still shows the previous
        	// notice's text, icon and visibility.
        	if( item != null ) {
        		tv_title.setTextColor(Color.DKGRAY);
        		tv_title.setText(item.title);
        		
        		tv_content.setTextColor(Color.DKGRAY);
        		tv_content.setText(item.content);
        		
				if( item.gbOpen ) {
					iv_icon.setImageResource(R.drawable.iv_notice_open);
					linear_content.setVisibility(View.VISIBLE);
				} else {
					iv_icon.setImageResource(R.drawable.iv_notice_close);
					linear_content.setVisibility(View.GONE);
				}
            }
       	} catch( Exception e ) {
   			Log.e("DEBUG", Log.getStackTraceString(e));
   		}
       	
		// Reused rows are added again on every call, so the list grows with each getView; weak
		// references still let discarded rows be collected.
		mRecycleList.add(new WeakReference<View>(convertView));
		
       	return convertView;
	}
	
	private List<WeakReference<View>> mRecycleList = new ArrayList<WeakReference<View>>();

	/**
	 * Entries whose row was already collected pass null to recursiveRecycle.
	 */
	public void recycle() {
		for( WeakReference<View> r : mRecycleList ) {
			RecycleEx.recursiveRecycle(r.get());
		}
	}
}
