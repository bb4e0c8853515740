/*
 * Builds, but does not show, a dialog holding a date picker and a 24-hour time picker, both preset
 * from initDateTime. Pressing 设置 writes the picked moment to the given TextView in the same
 * pattern that parses initDateTime, so a field's own text can be passed back in as the next
 * initial value. Cancelling leaves the TextView unchanged.
 */
package com.talroto.donkeybus.widget;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talroto.donkeybus.R;

/**
 * 日期时间选择对话框，选好的值以"yyyy年MM月dd日 HH:mm"写入TextView
 */
public class DateTimePickDialogUtil {

	/**
	 * Parsing and formatting share this one pattern, so text written by the dialog parses back to
	 * the same minute.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
	private Activity activity;
	private String initDateTime;

	public DateTimePickDialogUtil(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		View layout = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		final DatePicker datePicker = (DatePicker) layout.findViewById(R.id.datepicker);
		final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.timepicker);
		final Calendar calendar = Calendar.getInstance();
		try {
			calendar.setTime(sdf.parse(initDateTime));
		} catch (ParseException e) {
			// 初始值不是这个格式时从当前时间开始
		}
		// Calendar and DatePicker both count months from 0, so the month passes through unchanged.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		// Set before the hour is applied, so the hour shows from 0 to 23.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		// The caller must call show() on the returned dialog. Its title is the initial text.
		return new AlertDialog.Builder(activity).setTitle(initDateTime).setView(layout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same captured calendar is updated, so any seconds it held stay in
						// it, but the pattern drops them.
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						inputDate.setText(sdf.format(calendar.getTime()));
					}
				}).setNegativeButton("取消", null).create();
	}
}
