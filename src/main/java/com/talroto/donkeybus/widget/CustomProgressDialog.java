/*
 * Loading dialog that shows a frame animation with a message and starts the animation only once
 * the dialog is visible.
 */
package com.talroto.donkeybus.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talroto.donkeybus.R;

/**
 * 加载中对话框：帧动画加提示文字
 */
public class CustomProgressDialog extends Dialog {

	private AnimationDrawable animation;

	public CustomProgressDialog(Context context, String msg, int animResId) {
		super(context);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_dialog);
		// Taps outside do not close the dialog.
		setCanceledOnTouchOutside(false);
		ImageView loadingIv = (ImageView) findViewById(R.id.loadingIv);
		loadingIv.setBackgroundResource(animResId);
		// animResId must name an animation-list drawable, or this cast throws.
		animation = (AnimationDrawable) loadingIv.getBackground();
		((TextView) findViewById(R.id.loadingTv)).setText(msg);
	}

	@Override
	public void show() {
		super.show();
		// Started after super.show() so that the drawable is attached to a visible window.
		animation.start();
	}
}
