/*
 * Builds custom action bar title views for two kinds of screen. The sub-page variant shows the
 * given title, a back icon that finishes the activity behind the context, and a cross icon that
 * opens IndexActivity before finishing that activity. The index variant inflates a different
 * layout and only sets the title. Both methods do nothing when the action bar is null; for the
 * sub-page icons to work, the context must be an Activity, because both click handlers cast it.
 */
package com.talroto.donkeybus.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talroto.donkeybus.IndexActivity;
import com.talroto.donkeybus.R;

public class ActionBarUtil extends Activity {
	
	
	public static void setSubPageActionBarLayout(String titleStr,
			android.app.ActionBar actionBar, final Context context) {

		if (actionBar != null) {

			// Hiding the home icon and enabling custom display lets the inflated view take the
			// bar's place instead of the default title.
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View titleView = inflater.inflate(R.layout.actionbar_simple, null);
			// MATCH_PARENT on both axes stretches the custom view across the whole bar.
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(titleView, layout);

			TextView title = (TextView) titleView
					.findViewById(R.id.actionbar_simple_title);
			title.setText(titleStr);

			ImageView back = (ImageView) titleView
					.findViewById(R.id.actionbar_simple_back);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					((Activity) context).finish();
				}
			});

			ImageView cross = (ImageView) titleView
					.findViewById(R.id.actionbar_simple_cross);
			cross.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(context, IndexActivity.class);
					// NEW_TASK lets the start succeed through a plain Context as well, since the
					// cast to Activity only comes after it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					((Activity) context).finish();
				}
			});

		}
	}
	
public static void setIndexActionBarLayout(String titleStr,
		android.app.ActionBar actionBar, final Context context) {

	if (actionBar != null) {

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = inflater.inflate(R.layout.actionbar_simple_main_index, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(titleView, layout);

		TextView title = (TextView) titleView
				.findViewById(R.id.actionbar_simple_title_index);
		title.setText(titleStr);

	}
}

}
