/*
 * Binds each row from its map through SimpleAdapter as usual, then marks in red the first place
 * the row's key text appears inside its name text.
 */
package com.talroto.donkeybus.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talroto.donkeybus.R;

import java.util.List;
import java.util.Map;

public class SearchByInputListAdapter extends SimpleAdapter {

	public SearchByInputListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		
		super(context, data, resource, from, to);
		
	}

	/**
	 * 重写getView方法，通过getView()方法，使关键字显示红色
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 得到View对象
		View view = super.getView(position, convertView, parent);
		// 得到TextView对象
		if (view instanceof RelativeLayout) {
			RelativeLayout rLayout = (RelativeLayout) view;
			TextView tvName = (TextView) rLayout
					.findViewById(R.id.sbi_listitem_name);
			TextView tvKey = (TextView) rLayout
					.findViewById(R.id.sbi_listitem_key);
			// 获取Key对应的文本
			String strKey = tvKey.getText().toString();
			// 获取Name中的文本
			String strName = tvName.getText().toString();
			// super.getView has just rebound both texts, so the name is plain even on a recycled
			// view. Example: name "Central" with key "tra" gives start 2 and end 5, so "Ce" stays
			// plain, "tra" turns red and "l" stays plain. Only the first match is marked.
			if (strName.indexOf(strKey) != -1) {
				// 如果name包含key，生成一个带格式的字符串
				int start = strName.indexOf(strKey);// 开始位置
				int end = strName.indexOf(strKey) + strKey.length();// 结束位置
				StringBuffer sbBuffer = new StringBuffer();
				// Each piece is HTML-escaped so that a name containing < or & stays literal when
				// Html.fromHtml parses the built string.
				sbBuffer.append(TextUtils.htmlEncode(strName.substring(0, start)));// key之前的文字
				sbBuffer.append("<font color=#FF0000>");
				sbBuffer.append(TextUtils.htmlEncode(strKey));// key文字
				sbBuffer.append("</font>");
				sbBuffer.append(TextUtils.htmlEncode(strName.substring(end)));// key之后的文字
				Spanned sp = Html.fromHtml(sbBuffer.toString());
				// 替换name中的文字
				tvName.setText(sp);
			}
		}

		return view;
	}
}
