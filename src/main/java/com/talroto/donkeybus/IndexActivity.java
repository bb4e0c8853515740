/*
 * Hosts three tabs (home, tickets and my info) in a TabHost and switches them from a radio group.
 * The radio listener maps each button to a tab tag and records that tab's index in
 * currentCheckedId. onResume checks the radio child at that index, which fires the listener. A
 * "topage" extra on the launching intent or on a newer intent chooses the starting tab.
 */
package com.talroto.donkeybus;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talroto.donkeybus.activity.ticket.TicketMainActivity;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

/**
 * 主页发起Activity 
 * 
 */

public class IndexActivity extends TabActivity {
	private TabHost mTabHost;
	private RadioGroup myTabRg;
	private int currentCheckedId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		ActionBarUtil.setIndexActionBarLayout("小驴巴士", getActionBar(),this.getBaseContext());
		setupIntent();
		// Set before the listener is added, so on first start onResume checks child 0 and the home
		// tab shows.
		currentCheckedId = 0;
		myTabRg = (RadioGroup) findViewById(R.id.tab_radioGroup);

		myTabRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				TextView title_view = (TextView) findViewById(R.id.actionbar_simple_title_index);
				switch (checkedId) {
				case R.id.homepage:
					mTabHost.setCurrentTabByTag("HOMEPAGE_TAB");
					title_view.setText("小驴巴士");
					currentCheckedId = 0;
					break;
				case R.id.ticket:
					title_view.setText("我的车票");
					// Without login data the title still changes, but the shown tab and
					// currentCheckedId stay as they were.
					if (LoginUtil.getLoginData(IndexActivity.this)!=null){
						mTabHost.setCurrentTabByTag("TICKET_TAB");
						currentCheckedId = 1;
					}
					break;
				case R.id.myInfo:
					title_view.setText("我的");
					mTabHost.setCurrentTabByTag("MYINFO_TAB");

					currentCheckedId = 2;
					break;
				}
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume see a "topage" extra from a later launch;
		// without it, getIntent would keep returning the first intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// currentCheckedId is used as a child index of the radio group. It must be 0 to 2, in the
		// same order as the tabs added in setupIntent. The "topage" extra is taken once, so later
		// resumes keep the tab the user chose.
		if (getIntent().hasExtra("topage")) {
			currentCheckedId = getIntent().getIntExtra("topage", -1);
			getIntent().removeExtra("topage");
		}
		((RadioButton) myTabRg.getChildAt(currentCheckedId)).setChecked(true);
	}

	private void setupIntent() {
		this.mTabHost = getTabHost();
		// Tab order must match the radio group's child order, because onResume picks the child by
		// currentCheckedId.
		mTabHost.addTab(buildTabSpec("HOMEPAGE_TAB", "出行", R.drawable.icon_01on,
				new Intent(this, HomePageActivity.class)));
		mTabHost.addTab(buildTabSpec("TICKET_TAB", "车票", R.drawable.icon_02on,
				new Intent(this, TicketMainActivity.class)));
		mTabHost.addTab(buildTabSpec("MYINFO_TAB", "我的", R.drawable.icon_03on,
				new Intent(this, MyInfoActivity.class)));
		// 添加更多Activity需在此添加

	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
			int resIcon, final Intent content) {
		// The tag given here is the one setCurrentTabByTag looks up in the radio listener.
		return this.mTabHost.newTabSpec(tag)
				.setIndicator(resLabel, getResources().getDrawable(resIcon))
				.setContent(content);
	}
}
