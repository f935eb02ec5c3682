package com.obmevik.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Drops the drawables of a view tree so their bitmaps can be freed once the screen is gone.
 */
public class RecycleEx {

	public static void recursiveRecycle(View view) {
		if (view == null) return;

		view.setBackground(null);
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			// An AdapterView refuses removeAllViews; its rows belong to the adapter.
			if (!(view instanceof AdapterView)) group.removeAllViews();
		}
	}
}
