/*
 * Lets the user pick a place by typing a keyword. Each text change starts a city-scoped POI search
 * through Baidu's PoiSearch, and the asynchronous replies go through a TreeSet into the list
 * adapter. The city comes from a LocationClient fix delivered to doPositioningCallback. Until the
 * first keystroke, the list shows earlier picks read from SharedPreferences. Tapping a row returns
 * its name and coordinates, with the caller's positionType, as the activity result and adds the
 * row to the stored history set.
 */
package com.talroto.donkeybus.map;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.SearchByInputListAdapter;
import com.talroto.donkeybus.entity.PositionInfoBean;
import com.talroto.donkeybus.entity.SortablePoiInfo;
import com.talroto.donkeybus.listener.LocationPositionListener;
import com.talroto.donkeybus.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serves as both the POI result listener and the positioning callback target, so both asynchronous
 * sources write into fields of this one instance.
 */
public class SearchByInputActivity extends Activity implements OnGetPoiSearchResultListener, IMapPositioning {
	
	// 是否是第一次对输入框中输入的内容转变
	private boolean isFirstTextChange = true;
	// 存储首选项
	private SharedPreferences sharedPreferences;
	// 存储首选项编辑对象
	private SharedPreferences.Editor sharedPreferencesEdit;
	
	private EditText edtInput;
	// 查询搜索对象
	private PoiSearch poiSearch;
	// 快速定位城市的定位客户端对象
	private LocationClient locClient;
	
	// 地点的远程检索到的数据集合
	private TreeSet<SortablePoiInfo> poiDataOfList = new TreeSet<SortablePoiInfo>();
	/**
	 * currentCityName stays null until the first location fix arrives. currentKeyValue holds the
	 * latest input and is checked again when a reply arrives.
	 */
	private String currentCityName, currentKeyValue;
	private ListView polistionLV;
	private SearchByInputListAdapter searchResultListAdapter;
	/**
	 * Owned by searchResultListAdapter and only cleared and refilled in place, so
	 * notifyDataSetChanged sees every change.
	 */
	private List<Map<String, Object>> searchResultList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置布局
		setContentView(R.layout.searchbyinput);
		// 设置Actionbar图层
		setActionBarLayout(R.layout.actionbar_searchbyinput);

		// 初始化查询POI数据的搜索对象
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);

		polistionLV = (ListView)findViewById(R.id.sbi_positionlist);
		edtInput = (EditText) findViewById(R.id.edt_sbi_inputkey);
		// 获取当前位置信息
		initCurrentLocation();

		// 监视文本改变的文本框实现文本即时联想
		edtInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence keyCharArray, int arg1, int arg2, int arg3) {
				
				// 首次改变的时候
				if (isFirstTextChange) {
					isFirstTextChange = false;
					// The list starts on the history adapter set by loadHistory. The first
					// keystroke swaps in the search adapter, and doClearHistory resets the flag so
					// the swap happens again.
					polistionLV.setAdapter(searchResultListAdapter);
				}
				
				currentKeyValue = keyCharArray.toString();
				// Empty text, for example after doReset, empties the results without starting a
				// search.
				if (currentKeyValue.isEmpty()) {
					searchResultList.clear();
					searchResultListAdapter.notifyDataSetChanged();
				} else {
					// 查询参数提交到POI搜索对象中
					PoiCitySearchOption poiCitySearchOption = new PoiCitySearchOption();
					poiCitySearchOption.city(currentCityName);
					poiCitySearchOption.keyword(currentKeyValue);
					// Only the first page is requested, holding up to 20 places.
					poiCitySearchOption.pageCapacity(20);
					poiCitySearchOption.pageNum(0);
					// 发起搜索
					poiSearch.searchInCity(poiCitySearchOption);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			@Override
			public void afterTextChanged(Editable arg0) { }
		});
		
		searchResultList = new ArrayList<Map<String, Object>>();
		searchResultListAdapter = new SearchByInputListAdapter(this, searchResultList, R.layout.searchbyinput_listitem, new String[] { "sbi_listitem_key",
				"sbi_listitem_name", "sbi_listitem_address", "sbi_listitem_lng",  "sbi_listitem_lat"}, new int[] { R.id.sbi_listitem_key,
				R.id.sbi_listitem_name, R.id.sbi_listitem_address, R.id.sbi_listitem_lng, R.id.sbi_listitem_lat});
		
		// 加载历史记录
		loadHistory();
	}
	
	// 加载历史记录
	private void loadHistory() {
		List<Map<String, String>> historyDataList;
		
		sharedPreferences = getSharedPreferences("SearchByInputs", MODE_PRIVATE);
		// The editor is kept in a field for doClearHistory and itemClick, which write the same
		// key.
		sharedPreferencesEdit = getSharedPreferences("SearchByInputs", MODE_PRIVATE).edit();
		// Each entry is read as index&name&address&lng&lat, the form itemClick writes.
		Set<String> historyPositionSet = sharedPreferences.getStringSet("historyPositionSet", null);
		
		historyDataList = new ArrayList<Map<String, String>>();
		
		if (historyPositionSet != null && !historyPositionSet.isEmpty()) {
			String[] dataArray;
			Map<String, String> tempMap;
			PositionInfoBean tempBean;
			// 临时存储历史记录信息
			TreeSet<PositionInfoBean> tempTreeSet = new TreeSet<PositionInfoBean>();
			for (String s : historyPositionSet) {
				// For example, "0&Station&Main Rd&116.40&39.90" gives sort number 0, name Station,
				// address Main Rd, longitude 116.40 and latitude 39.90.
				dataArray = s.split("&");
				tempBean = new PositionInfoBean();
				// 索引第一位
				tempBean.setSortNo(StringUtil.strToInt(dataArray[0]));
				// 地址
				tempBean.setPositionName(dataArray[1]);
				// 地址描述
				tempBean.setPositionAddress(dataArray[2]);
				// 经度
				tempBean.setLng(StringUtil.strToDouble(dataArray[3]));
				// 纬度
				tempBean.setLat(StringUtil.strToDouble(dataArray[4]));
				tempTreeSet.add(tempBean);
			}
			for (PositionInfoBean dataBean : tempTreeSet) {
				tempMap = new HashMap<String, String>();
				tempMap.put("sbi_listitem_name", dataBean.getPositionName());
				tempMap.put("sbi_listitem_address", dataBean.getPositionAddress());
				tempMap.put("sbi_listitem_lng", String.valueOf(dataBean.getLng()));
				tempMap.put("sbi_listitem_lat", String.valueOf(dataBean.getLat()));
				historyDataList.add(tempMap);
			}
		} else {
			// 如果没有历史记录则隐藏清空按钮
			((LinearLayout)findViewById(R.id.sbi_btnbar)).setVisibility(View.GONE);
		}
		
		// History rows fill the same item layout as search rows but leave out the sbi_listitem_key
		// field.
		SimpleAdapter historyAdapter = new SimpleAdapter(this, historyDataList, R.layout.searchbyinput_listitem, 
				new String[] { "sbi_listitem_name", "sbi_listitem_address", "sbi_listitem_lng", "sbi_listitem_lat"}, 
				new int[] { R.id.sbi_listitem_name, R.id.sbi_listitem_address, R.id.sbi_listitem_lng, R.id.sbi_listitem_lat});
		polistionLV.setAdapter(historyAdapter);
	}
	
	// 清空历史记录
	public void doClearHistory(View view) {
		// An empty set is stored, so loadHistory hides the clear button on the next load.
		sharedPreferencesEdit.putStringSet("historyPositionSet", new HashSet<String>());
		sharedPreferencesEdit.commit();
		
		// 同时隐藏底部的清空按钮
		((LinearLayout)findViewById(R.id.sbi_btnbar)).setVisibility(View.GONE);
		
		// 并且同时清空列表
		SimpleAdapter historyAdapter = new SimpleAdapter(this, new ArrayList<Map<String, String>>(), R.layout.searchbyinput_listitem, 
				new String[] { "sbi_listitem_name", "sbi_listitem_address", "sbi_listitem_lng", "sbi_listitem_lat"}, 
				new int[] { R.id.sbi_listitem_name, R.id.sbi_listitem_address, R.id.sbi_listitem_lng, R.id.sbi_listitem_lat});
		// An empty adapter replaces the history list at once, without reloading preferences.
		polistionLV.setAdapter(historyAdapter);
		// 下次输入时重新显示搜索结果列表
		isFirstTextChange = true;
	}

	/**
	 * 设置Action Bar样式<br>
	 * 此方法仅仅是参考<br>
	 * 
	 * @param layoutId  要设置为ActionBar的布局文件ID(R.layout.***)
	 */
	public void setActionBarLayout(int layoutId) {
		// 显示自定义标题栏
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = inflator.inflate(layoutId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.FILL_PARENT, android.app.ActionBar.LayoutParams.FILL_PARENT);
			actionBar.setCustomView(v, layout);
		}
	}

	@Override public void onGetPoiDetailResult(PoiDetailResult arg0) { }
	@Override public void onGetPoiIndoorResult(PoiIndoorResult arg0) { }
	@Override
	public void onGetPoiResult(PoiResult result) {
		// 检索当前要搜索的关键字是否有效
		if (result == null || SearchResult.ERRORNO.RESULT_NOT_FOUND == result.error) {
			return;
		}
		// A reply that arrives after the input was cleared is dropped, so the emptied list stays
		// empty.
		if (currentKeyValue == null || currentKeyValue.isEmpty()) {
			return;
		}
		
		List<PoiInfo> poiList = result.getAllPoi();
		
		if (poiList != null && !poiList.isEmpty()) {
			SortablePoiInfo tempPoiInfo;
			for (PoiInfo poiInfo : poiList) {
				// Adding to the TreeSet sorts the places and drops those that SortablePoiInfo
				// compares as equal.
				tempPoiInfo = new SortablePoiInfo(poiInfo);
				// 将对象添加到集合，以便进行排序
				poiDataOfList.add(tempPoiInfo);
			}
		}
		
		// 刷新临时坐标数据列表
		doRefreshPositionList(currentKeyValue);
	}
	
	// 获取当前用户位置
	private void initCurrentLocation() {
		// 配置参数并且扫描位置
		locClient = new LocationClient(getApplicationContext());
		// LocationPositionListener hands fixes back to this activity through
		// doPositioningCallback.
		locClient.registerLocationListener(new LocationPositionListener(this, 1));
		
		LocationClientOption locClientOption = new LocationClientOption();
		locClientOption.setOpenGps(true);
		locClientOption.setAddrType("all");
		// Coordinates come back in Baidu's bd09ll latitude/longitude system, and these are the
		// lng/lat values the list rows store.
		locClientOption.setCoorType("bd09ll");
		locClientOption.setPriority(1);
		// Location repeats every 5000 ms, but the listener passes on only the first fix.
		locClientOption.setScanSpan(5000);
		locClientOption.disableCache(false);
		locClient.setLocOption(locClientOption);
		locClient.start();
	}
	
	/**
	 * 返回上个活动，不带任何参数
	 * 
	 * @param view
	 */
	public void doBackWithoutResult(View view) {
		finish();
	}
	
	/**
	 * 重置搜索
	 * 
	 * @param view
	 */
	public void doReset(View view) {
		// Setting empty text fires onTextChanged, which clears the search results.
		EditText keyEdt = (EditText)findViewById(R.id.edt_sbi_inputkey);
		keyEdt.setText("");
	}
	
	
	/**
	 * 刷新临时地址列表
	 * 
	 * 应使用唯一的数据，并且使其可排序
	 */
	private void doRefreshPositionList(String keyValue) {
		
		Map<String, Object> tempDataMap;
		// 检索完之后清空数据集合
		searchResultList.clear();
		// Each row is tagged with the keyword that produced it. Places without a location are
		// skipped, so the list can be shorter than the reply.
		for (SortablePoiInfo sortablePoiInfo : poiDataOfList) {
			tempDataMap = new HashMap<String, Object>();
			tempDataMap.put("sbi_listitem_key", keyValue);
			tempDataMap.put("sbi_listitem_name", sortablePoiInfo.name);
			tempDataMap.put("sbi_listitem_address", sortablePoiInfo.address);
			if (sortablePoiInfo.location != null) {
				tempDataMap.put("sbi_listitem_lng", String.valueOf(sortablePoiInfo.location.longitude));
				tempDataMap.put("sbi_listitem_lat", String.valueOf(sortablePoiInfo.location.latitude));
				searchResultList.add(tempDataMap);
			}
		}
		
		// The TreeSet is emptied after copying, so each reply replaces the list instead of merging
		// with the previous keyword's places.
		poiDataOfList.clear();
		searchResultListAdapter.notifyDataSetChanged();
	}
	

	/**
	 * Returns RESULT_OK with an Intent that carries no extras.
	 */
	public void backToHome(View view) {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	/**
	 * Any search started before this first runs has a null city.
	 */
	@Override
	public void doPositioningCallback(BDLocation location) {
		// 获得当前所在的城市
		currentCityName = location.getCity();
	}
	
	@Override
    protected void onDestroy() {
        // Stopping the client ends the repeating 5000 ms scans, and destroying poiSearch releases
        // the search object created in onCreate.
        if (locClient != null) {
        	locClient.stop();
        }
        poiSearch.destroy();
        super.onDestroy();
    }
	
	
	/**
	 * 每个列表项的点击事件，点击后
	 * 
	 * 获取上一个活动传过来的数据集并且回传
	 * 
	 * @param view 当前被点击的列表项
	 */
	@SuppressLint("CommitPrefEdits")
	public void itemClick(View view) {
		// Only clicks on RelativeLayout rows are handled, because the fields are read from that
		// row's child TextViews.
		if (view == null || !(view instanceof RelativeLayout)) {
			return;
		}
		
		RelativeLayout relativeLayout = (RelativeLayout) view;
		TextView positionNameTV = (TextView) relativeLayout.findViewById(R.id.sbi_listitem_name);
		TextView positionAddressTV = (TextView) relativeLayout.findViewById(R.id.sbi_listitem_address);
		TextView lngTV = (TextView) relativeLayout.findViewById(R.id.sbi_listitem_lng);
		TextView latTV = (TextView) relativeLayout.findViewById(R.id.sbi_listitem_lat);
		
		Intent responseData = new Intent();
		Bundle bundle = new Bundle();
		
		Intent requestData = getIntent();
		
		// 获取上一个活动传过来的地址类型
		bundle.putInt("positionType", requestData.getExtras().getInt("positionType"));
		bundle.putString("positionName", positionNameTV.getText().toString());
		bundle.putString("positionLng", lngTV.getText().toString());
		bundle.putString("positionLat", latTV.getText().toString());
		
		responseData.putExtras(bundle);
		setResult(RESULT_OK, responseData);
		
		// 在缓存中保存一份地点的历史记录
		Set<String> historyPositionSet = sharedPreferences.getStringSet("historyPositionSet", null);
		if (historyPositionSet == null) {
			historyPositionSet = new HashSet<String>();
		}
		
		// 拼接待保存的一行字符串数据
		StringBuffer historyInfoSB = new StringBuffer();
		historyInfoSB.append(String.valueOf(positionNameTV.getText()));
		historyInfoSB.append("&");
		historyInfoSB.append(String.valueOf(positionAddressTV.getText()));
		historyInfoSB.append("&");
		historyInfoSB.append(String.valueOf(lngTV.getText()));
		historyInfoSB.append("&");
		historyInfoSB.append(String.valueOf(latTV.getText()));
		
		// The new entry is prefixed with the set's current size. For example, with 2 stored
		// entries it becomes "2&name&address&lng&lat", and the check looks for the same row stored
		// under prefix 1.
		if (!historyPositionSet.contains(String.valueOf(historyPositionSet.size() - 1) + "&" + historyInfoSB.toString())) {
			historyPositionSet.add(String.valueOf(historyPositionSet.size()) +  "&" + historyInfoSB.toString());
		}
		
		// The key is removed and committed before the set is put back, and each step is committed
		// on its own.
		sharedPreferencesEdit.remove("historyPositionSet").commit();
		sharedPreferencesEdit.putStringSet("historyPositionSet", historyPositionSet).commit();
		
		// Finishing hands the Bundle set above back to the calling activity.
		finish();
	}

}
