/*
 * Checks IndexActivity's tab host: three labelled radios with the home page as the first tab, and
 * a topage extra that picks the opening tab only when the activity starts.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {
	@Test
	public void startShowsThreeTabsWithTheHomePageFirst() {
		Jobs.backend();
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		RadioGroup tabs = (RadioGroup) index.findViewById(R.id.tab_radioGroup);
		assertEquals("出行", ((RadioButton) tabs.getChildAt(0)).getText().toString());
		assertEquals("车票", ((RadioButton) tabs.getChildAt(1)).getText().toString());
		assertEquals("我的", ((RadioButton) tabs.getChildAt(2)).getText().toString());
		// The tab widget holds three tabs, one for each radio.
		assertEquals(3, index.getTabWidget().getTabCount());
		assertTrue(index.getLocalActivityManager().getCurrentActivity() instanceof HomePageActivity);
	}

	@Test
	public void aTopageExtraPicksTheTabOnceAndLaterResumesKeepTheUsersTab() {
		Jobs.backend();
		// topage 2 selects the third tab, which is MyInfoActivity.
		Intent toMyTab = new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class).putExtra("topage", 2);
		ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class, toMyTab).setup();
		assertTrue(index.get().getLocalActivityManager().getCurrentActivity() instanceof MyInfoActivity);
		index.get().findViewById(R.id.homepage).performClick();
		// After the user picks home, a pause and resume must not reapply the extra.
		index.pause().resume();
		assertTrue(index.get().getLocalActivityManager().getCurrentActivity() instanceof HomePageActivity);
	}
}
