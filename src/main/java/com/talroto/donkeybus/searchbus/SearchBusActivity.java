/*
 * Searches the server for bus routes between a start point and a destination taken from the intent
 * extras, and shows the results on two pages of a ViewPager: page 0 for start to destination, page
 * 1 with the two ends swapped. initData builds the query for the current page and fetches it on a
 * worker thread, then hands the rows to MyHandler on the UI thread, which appends them to that
 * page's list and updates its paging state. Pull-to-refresh clears a list and reloads from offset
 * 0, while load-more moves the offset forward by 10. Page 0 loads in onCreate, and page 1 loads
 * the first time the selected page changes.
 */
package com.talroto.donkeybus.searchbus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.adapter.HotLineListViewAdapter;
import com.talroto.donkeybus.adapter.MyFragmentPagerAdapter;
import com.talroto.donkeybus.myinfo.NewRouteActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.StringUtil;
import com.talroto.donkeybus.utils.SwipeRefreshUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 描述：FragmentActivity类，查询路线结果
 */
public class SearchBusActivity extends FragmentActivity {

    /**
     * Two pages whose views come from InitViewPager; switching pages runs MyOnPageChangeListener.
     */
    private ViewPager mPager;
    /**
     * Holds plain inflated views, not fragments, in page order: index 0 is the
     * start-to-destination list.
     */
    private ArrayList<View> fragmentsList;
    private ImageView ivBottomLine;
    private TextView tvTab1, tvTab2;
    private ListView listView, listView2;
    /**
     * Read from the line's layout params in InitWidth and used only there to centre the line under
     * a tab.
     */
    private int bottomLineWidth;
    private HotLineListViewAdapter adapterFirst, adapterSecond;
    /**
     * Backing lists of the two adapters; they change only on the UI thread, in MyHandler and in
     * the refresh runnables.
     */
    private List<Map<String, Object>> resultFirst, resultSecond;
    /**
     * Row offsets sent as limitStart: each load-more adds 10 and each refresh sets them back to 0.
     * The limitEnd values stay 10, matching the 10-row full-page test in initData.
     */
    private int limitStart1 = 0;
    private int limitEnd1 = 10;
    private int limitStart2 = 0;
    private int limitEnd2 = 10;
    /**
     * Selected page, 0 or 1; initData reads it to pick both the query direction and the target
     * list.
     */
    private int currIndex = 0;
    private int offset = 0;
    /**
     * Half the screen width in pixels, the x distance the bottom line moves between the two tabs.
     */
    private int position_one;
    private Handler handler;
    private String baseUrl;
    private Button newroutBtn;
    private SwipeRefreshUtil swipeRefresh, swipeRefresh2;
    private CustomProgressDialog loading;
    /**
     * Inflated wrapper whose inner image, nodataImg, becomes the first list's no-data footer.
     */
    private View imageViewNoData;
    private ImageView nodataImg;
    private ImageView nodataImg2;// 第二个列表自己的空数据图片，一个View只能加在一个列表上
    private boolean isFirstPageChange = true;//是否第一次切换页面
    /**
     * Left empty unless the login preferences hold a userId; it is sent with every search.
     */
    private String userPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBarUtil.setSubPageActionBarLayout(getResources().getString(R.string.search_bus), getActionBar(), this);
        setContentView(R.layout.searchbusinfo_main);//设置ContentView

        // Shown before the first request; MyHandler dismisses it when any result arrives.
        loading = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);
        loading.show();

        imageViewNoData = LayoutInflater.from(this).inflate(R.layout.advertisement_item, null, false);
        nodataImg = (ImageView)imageViewNoData.findViewById(R.id.ad_item);
        nodataImg.setImageResource(R.drawable.no_data_tq);
        // Unlike nodataImg, this is the inflated root view itself, cast to ImageView.
        nodataImg2 = (ImageView) LayoutInflater.from(this).inflate(R.layout.advertisement_item, null, false);
        nodataImg2.setImageResource(R.drawable.no_data_tq);

        // Both adapters must exist before InitViewPager attaches them to the lists.
        resultFirst = new ArrayList<>();
        adapterFirst = new HotLineListViewAdapter(this,  resultFirst);

        resultSecond = new ArrayList<>();
        adapterSecond = new HotLineListViewAdapter(this,  resultSecond);

        newroutBtn = (Button)findViewById(R.id.searchbusinfo_newrout_btn);
        // Created on the UI thread, so handleMessage runs there and may touch views with results
        // from the worker thread.
        handler = new MyHandler();

        SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
        if (sp.contains("userId")) {
            userPhone = sp.getString("userPhone", "");
        }

        // Order matters: InitViewPager creates swipeRefresh and swipeRefresh2, which InitWidth
        // changes by reflection and bindEventListener gives listeners; initData then loads page 0
        // because currIndex is still 0.
        InitTextView();//初始化头标
        InitViewPager();//初始化页卡
        InitWidth();//初始化滑动条
        initData();

        bindEventListener();//绑定事件监听
    }

    private void bindEventListener() {
        newroutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开启新建路线Activity
                Intent intent = new Intent(SearchBusActivity.this, NewRouteActivity.class);
                // The search extras go to NewRouteActivity with isFromSearch set to true.
                Bundle bd = getIntent().getExtras();
                bd.putBoolean("isFromSearch", true);
                intent.putExtras(bd);
                startActivity(intent);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //刷新
                        limitStart1 = 0;
                        resultFirst.clear();
                        adapterFirst.notifyDataSetChanged();
                        listView.setEnabled(true);
                        listView.removeFooterView(nodataImg);
                        swipeRefresh.setCanLoad(true);
                        initData();
                        // The spinner stops as soon as the request thread starts, not when its
                        // rows arrive.
                        swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        swipeRefresh.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
            @Override
            public void onLoad() {
                swipeRefresh.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //加载
                        limitStart1 += 10;
                        initData();
                        swipeRefresh.setLoading(false);
                    }
                }, 1000);
            }
        });

        swipeRefresh2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //刷新
                        limitStart2 = 0;
                        resultSecond.clear();
                        adapterSecond.notifyDataSetChanged();
                        listView2.setEnabled(true);
                        listView2.removeFooterView(nodataImg2);
                        swipeRefresh2.setCanLoad(true);
                        initData();
                        swipeRefresh2.setRefreshing(false);
                    }
                }, 1000);
            }
        });
        swipeRefresh2.setOnLoadListener(new SwipeRefreshUtil.OnLoadListener() {
            @Override
            public void onLoad() {
                swipeRefresh2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //加载
                        limitStart2 += 10;
                        initData();
                        swipeRefresh2.setLoading(false);
                    }
                }, 1000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到线路详细信息界面
                if (view.getTag() instanceof HotLineListViewAdapter.HotLine) {
                    // The row's own map is passed on as the "param" extra, with orderType from
                    // this activity's extras added.
                    HashMap<String, String> param = (HashMap<String, String>) listView.getItemAtPosition(position);
                    param.put("orderType", getIntent().getExtras().getString("orderType"));
                    Intent intent = new Intent(SearchBusActivity.this, RouteDetailActivity.class);
                    intent.putExtra("param", param);
                    startActivity(intent);
                }
            }
        });
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //跳转到线路详细信息界面
                if (view.getTag() instanceof HotLineListViewAdapter.HotLine) {
                    HashMap<String, String> param = (HashMap<String, String>) listView2.getItemAtPosition(position);
                    param.put("orderType", getIntent().getExtras().getString("orderType"));
                    Intent intent = new Intent(SearchBusActivity.this, RouteDetailActivity.class);
                    intent.putExtra("param", param);
                    startActivity(intent);
                }
            }
        });
    }

    /*
        根据地点加载数据
    */
    private void initData() {
        // Read again on each call; the worker thread uses this field when it builds the request
        // URL.
        baseUrl = getResources().getString(R.string.baseurlWithoutApp);

        Bundle bd = getIntent().getExtras();
        Map<String, String> param = new HashMap<>();
        // currIndex picks both the query direction and the list that receives the rows. The reply
        // carries it to MyHandler as arg1, so the rows reach this tab's list even after a switch.
        final int tab = currIndex;
        // Page 0 sends the extras as given. Page 1 swaps them, so its startLocation fields come
        // from the destination extras and the reverse.
        if (0 == currIndex) {
            param.put("startLocation", bd.getString("startLocationStr"));
            param.put("startLocaionDetailX", bd.getString("startLocaionDetailXStr"));
            param.put("startLocaionDetailY", bd.getString("startLocaionDetailYStr"));
            param.put("destination", bd.getString("destinationStr"));
            param.put("destinationDetailX", bd.getString("destinationDetailXStr"));
            param.put("destinationDetailY", bd.getString("destinationDetailYStr"));
            param.put("limitStart", String.valueOf(limitStart1));
            param.put("limitEnd", String.valueOf(limitEnd1));
            param.put("userPhone", userPhone);
        }
        else {
            param.put("startLocation", bd.getString("destinationStr"));
            param.put("startLocaionDetailX", bd.getString("destinationDetailXStr"));
            param.put("startLocaionDetailY", bd.getString("destinationDetailYStr"));
            param.put("destination", bd.getString("startLocationStr"));
            param.put("destinationDetailX", bd.getString("startLocaionDetailXStr"));
            param.put("destinationDetailY", bd.getString("startLocaionDetailYStr"));
            param.put("limitStart", String.valueOf(limitStart2));
            param.put("limitEnd", String.valueOf(limitEnd2));
            param.put("userPhone", userPhone);
        }
        // The parameter map becomes the JSON body posted by the worker thread.
        final JSONObject object = JSONObject.fromObject(param);
        // The worker thread collects the rows and sends them with a code to MyHandler: 0 for a full page
        // of 10 rows, 1 for a short page or a null response, and 2 for an empty page.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray = HttpRequestUtils.httpPostForJSONArrayResult(baseUrl + "/appSearchInfo/getSearchResult", object, false);
                List<Map<String, Object>> rows = new ArrayList<>();
                if (jsonArray != null) {
                    for (Object aJsonArray : jsonArray) {
                        // Every value is stored as its String.valueOf form, so the adapter and
                        // RouteDetailActivity receive strings only.
                        JSONObject jsonObject = JSONObject.fromObject(aJsonArray);
                        Map<String, Object> map = new HashMap<>();
                        for (Object key : jsonObject.keySet()) { //遍历map
                            map.put(String.valueOf(key), String.valueOf(jsonObject.get(key)));
                        }
                        //id
                        String tempId = map.get("lineId") + "-" + map.get("routeId") + "-" + map.get("routeId") + "-"
                                + map.get("stationGroupId") + "-" + map.get("stationStartId") + "-"
                                + map.get("stationEndId");
                        // Mileage divided by 1000 and rounded, used as kilometres in the text; for
                        // example 12500 gives 12.5, which rounds to 13, and 12400 gives 12.
                        String distance = String.valueOf(Math.round(StringUtil.objToDouble(map.get("mileage")) / 1000.0));
                        // Summary line such as "全程约13公里，约40分钟", built from the rounded distance
                        // and the useTime value.
                        String bottomStr = "全程约" + distance + "公里，约" + map.get("useTime")
                                + "分钟";
                        map.put("id", tempId);
                        map.put("bottom", bottomStr);
                        rows.add(map);
                    }

                    // Uses the response size: 10 or more rows give code 0, from 1 to 9 give code
                    // 1, and 0 gives code 2 with no object.
                    if (jsonArray.size() < 10) {
                        if (0 == jsonArray.size()) {
                            handler.obtainMessage(2, tab, 0).sendToTarget();
                        }
                        else {
                            handler.obtainMessage(1, tab, 0, rows).sendToTarget();
                        }
                    }
                    else {
                        handler.obtainMessage(0, tab, 0, rows).sendToTarget();
                    }
                }
                else {
                    // A null response goes out as code 1 with an empty list, which stops load-more
                    // but adds no no-data footer.
                    handler.obtainMessage(1, tab, 0, rows).sendToTarget();
                }
            }
        });
        thread.start();
    }

    /*
        初始化滑动条宽度
    */
    private void InitWidth() {
        ivBottomLine = (ImageView) findViewById(R.id.searchbusinfo_bottomline);

        // Layout-param width in pixels as declared in the layout, not a measured width.
        bottomLineWidth = ivBottomLine.getLayoutParams().width;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW_px = dm.widthPixels;                   //以像素为单位

        // Example: a 1080 px screen and a 200 px line give offset (540 - 200) / 2 = 170 and
        // position_one 540.
        offset = (int) ((screenW_px / 2.0 - bottomLineWidth) / 2.0);
        position_one = (int) (screenW_px / 2.0);

        View localView = getWindow().findViewById(android.R.id.content);
        localView.getTop();

        //空数据图片属性
        nodataImg.setLayoutParams(new ViewGroup.LayoutParams(screenW_px, dm.heightPixels/2));
        nodataImg2.setLayoutParams(new ViewGroup.LayoutParams(screenW_px, dm.heightPixels/2));

        //下拉刷新触发距离
        Float mDistanceToTriggerSync = Math.min(
                (dm.heightPixels * 0.3f),
                (500 * dm.density));
        try {
            // Sets a private field of the support SwipeRefreshLayout on both lists; if the field
            // can't be found or set, the trace is printed and the default distance stays. The two
            // swipe layouts must already be assigned.
            Field field = SwipeRefreshLayout.class.getDeclaredField("mDistanceToTriggerSync");
            field.setAccessible(true);
            field.setFloat(swipeRefresh, mDistanceToTriggerSync);
            field.setFloat(swipeRefresh2, mDistanceToTriggerSync);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 初始化头标
     */
    private void InitTextView() {
        tvTab1 = (TextView) findViewById(R.id.searchbusinfo_tab1);
        tvTab2 = (TextView) findViewById(R.id.searchbusinfo_tab2);



        // Taps only switch the page; MyOnPageChangeListener handles colours, the bottom-line
        // animation and the lazy second load.
        tvTab1.setOnClickListener(new MyOnClickListener(0));
        tvTab2.setOnClickListener(new MyOnClickListener(1));


    }

    /**
     * * 初始化ViewPager
     *
     */
    private void InitViewPager() {
        //以LayoutInflater形式创建View
        LayoutInflater inflater = getLayoutInflater();
        mPager = (ViewPager) findViewById(R.id.searchbusinfo_viewpager);

        fragmentsList = new ArrayList<>();
        // The same layout is inflated twice, so each page's list and swipe layout are found inside
        // its own view to keep the shared ids apart.
        View view1 = inflater.inflate(R.layout.searchbusinfo, null);
        View view2 = inflater.inflate(R.layout.searchbusinfo, null);

        fragmentsList.add(view1);
        fragmentsList.add(view2);

        //listview
        listView = (ListView) view1.findViewById(R.id.swiperefresh_list);
        swipeRefresh = (SwipeRefreshUtil) view1.findViewById(R.id.swipe_layout);
        listView.setAdapter(adapterFirst);

        listView2 = (ListView) view2.findViewById(R.id.swiperefresh_list);
        swipeRefresh2 = (SwipeRefreshUtil) view2.findViewById(R.id.swipe_layout);
        listView2.setAdapter(adapterSecond);

        mPager.setAdapter(new MyFragmentPagerAdapter(fragmentsList));
        mPager.setCurrentItem(0);//显示第一页
        // Registered after setCurrentItem(0), so selecting page 0 here does not reach the
        // listener.
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());
    }

    /**
     * 头标点击监听
     */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Target page index passed to mPager.setCurrentItem.
         */
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override

        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    }

    class MyHandler extends Handler {
        public MyHandler() {
        }

        @Override
        public void handleMessage(Message msg) {

            // Every result code dismisses the dialog, including the one shown on the first tab switch.
            loading.dismiss();

            // what is the result code from initData's worker, and arg1 is the page the request was
            // made for.
            switch (msg.what) {
                // Full page: rows are appended and load-more stays enabled for the next block.
                case 0:
                    if (0 == msg.arg1) {
                        resultFirst.addAll((List<Map<String, Object>>) msg.obj);
                        adapterFirst.notifyDataSetChanged();
                    }
                    else {
                        resultSecond.addAll((List<Map<String, Object>>) msg.obj);
                        adapterSecond.notifyDataSetChanged();
                    }
                    break;
                // Short page or null response: rows are appended, the loading state ends, and
                // load-more is disabled until the next refresh.
                case 1:
                    if (0 == msg.arg1) {
                        resultFirst.addAll((List<Map<String, Object>>) msg.obj);
                        adapterFirst.notifyDataSetChanged();
                        swipeRefresh.setLoading(false);
                        swipeRefresh.setCanLoad(false);
                    }
                    else {
                        resultSecond.addAll((List<Map<String, Object>>) msg.obj);
                        adapterSecond.notifyDataSetChanged();
                        swipeRefresh2.setLoading(false);
                        swipeRefresh2.setCanLoad(false);
                    }
                    break;
                case 2:
                    //暂无更多信息
                    if (0 == msg.arg1) {
                        swipeRefresh.setCanLoad(false);
                        if (resultFirst.isEmpty()) {
                            listView.setEnabled(false);
                            listView.addFooterView(nodataImg);
                        }
                    }
                    else {
                        swipeRefresh2.setCanLoad(false);
                        if (resultSecond.isEmpty()) {
                            listView2.setEnabled(false);
                            listView2.addFooterView(nodataImg2);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 为选项卡绑定监听器
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrollStateChanged(int index) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            Animation animation = null;
            switch (index) {
                case 0:
                    // The line slides from x = position_one back to 0 under tab 1 as tab 1 becomes
                    // highlighted; case 1 does the reverse.
                    if (1 == currIndex) {
                        animation = new TranslateAnimation(position_one, 0, 0, 0);
                        tvTab2.setTextColor(getResources().getColor(R.color.black));
                        tvTab1.setTextColor(getResources().getColor(R.color.lightblue));
                    }
                    break;
                case 1:
                    if (0 == currIndex) {
                        animation = new TranslateAnimation(0, position_one, 0, 0);
                        tvTab1.setTextColor(getResources().getColor(R.color.black));
                        tvTab2.setTextColor(getResources().getColor(R.color.lightblue));
                    }
                    break;
            }
            // Updated before initData below, so the first page-1 request uses the swapped
            // direction and the second list.
            currIndex = index;
            // Fill-after keeps the line drawn at its end position, since a TranslateAnimation does
            // not move the view itself.
            animation.setFillAfter(true);
            animation.setDuration(300); // 动画持续时间，单位：毫秒
            ivBottomLine.startAnimation(animation);

            // Page 1 is fetched only on the first page change; after that, switching pages does
            // not reload, and only refresh or load-more fetches again.
            if (isFirstPageChange) {
                loading.show();
                initData();
                isFirstPageChange = false;
            }
        }
    }
}
