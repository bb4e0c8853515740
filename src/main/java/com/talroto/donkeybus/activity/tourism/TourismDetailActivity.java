/*
 * Shows one tour's details and lets the user switch between three detail images, buy a ticket or
 * share the tour. onCreate fills the header from the launching intent's "data" map. A background
 * thread then posts the tour id to TourismActivity.url_detail_data and builds three image URLs
 * from the reply. Message 111 sends control back to MyHandler on the UI thread. A code-built tab
 * bar picks which of those URLs the shared ImageView tv_tabname loads, and the options menu shares
 * a link to the tour through IWXAPI to a chat or the timeline.
 */
package com.talroto.donkeybus.activity.tourism;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.helper.SizeHelper;
import com.talroto.donkeybus.utils.Base64Encoder;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class TourismDetailActivity extends Activity {
	/**
	 * Created in initElement on the UI thread, so handleMessage runs there and may touch views
	 * posted from the worker thread.
	 */
	private Handler handler;
	private ImageView img = null;
	private TextView title;
	private TextView introduce;
	private TextView money, tourism_id;
	private CustomProgressDialog loading;
	/**
	 * Static and set by initImageLoader; initPageData, the tab listener and MyHandler all use it,
	 * so initImageLoader must run before any of them.
	 */
	private static ImageLoader imageLoader;
	/**
	 * The three detail image URLs stay null until the worker thread in initData fills them.
	 */
	private String jerney_introduce;
	private String produce;
	private String buy_ticket;

	//微信分享使用
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		List<String> titleList = new ArrayList<String>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourism_detail);
		loading = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);
		// The API object is kept for share2Weixin, which checks the installed client and sends the
		// share request through it.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		ActionBarUtil.setSubPageActionBarLayout("周边游详情", this.getActionBar(),this);
		initElement();
		titleList.add("产品特色");
		titleList.add("行程介绍");
		titleList.add("购票须知");

		// Order matters: initElement must find the views and set imageLoader before initPageData
		// uses them. initPageData fills tourism_id, which initData reads as the request id.
		initPageData();
		initData();
		initGroup(titleList);
	}

	/**
	 * 初始化元素
	 */
	private void initElement() {
		// The dialog stays up until MyHandler gets message 111 after the detail request returns.
		loading.show();
		initImageLoader(getBaseContext());
		handler = new MyHandler();
		img = (ImageView) findViewById(R.id.tourism_detail_imageView1);
		title = (TextView) findViewById(R.id.tourism_detail_title);
		introduce = (TextView) findViewById(R.id.tourism_detail_introduce);
		money = (TextView) findViewById(R.id.tourism_detail_money);
		tourism_id = (TextView) findViewById(R.id.detail_tourism_id);
	}

	private void initData() {
		Thread getDataThread = new Thread(new Runnable() {

			public void run() {
				Map<String, String> param = new HashMap<String, String>();
				// The id is read back from the TextView that initPageData filled from the intent's
				// "data" map.
				param.put("id", tourism_id.getText().toString());
				JSONObject object = HttpRequestUtils
						.httpPostForJSONObjectResult(TourismActivity.url_detail_data,
								JSONObject.fromObject(param), false);
				
				// Each URL is the baseurlWithoutApp string resource plus the path from the reply;
				// a path "p.jpg" appended to base B gives "Bp.jpg".
				produce = getResources().getString(R.string.baseurlWithoutApp)
						+ object.get("productFeatureUrl").toString();
				jerney_introduce = getResources().getString(
						R.string.baseurlWithoutApp)
						+ object.get("itineraryUrl").toString();
				buy_ticket = getResources().getString(R.string.baseurlWithoutApp)
						+ object.get("ticketnoticeUrl").toString();
				// MyHandler reacts to 111 by showing the product-feature image and dismissing the
				// loading dialog.
				handler.sendEmptyMessage(111);
			}
		});
		getDataThread.start();
	}

	/**
	 * 初始化页面数据
	 */
	@SuppressWarnings("unchecked")
	private void initPageData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The "data" extra must be a map holding "url", "title", "name", "price" and "id"; each
		// value is shown through toString.
		Map<String, Object> value = (Map<String, Object>) bundle.get("data");
		imageLoader.displayImage(value.get("url").toString(), img);
		title.setText(value.get("title").toString());
		introduce.setText(value.get("name").toString());
		money.setText(value.get("price").toString());
		tourism_id.setText(value.get("id").toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Makes the ticket button tappable again after buyTicketBtnClick disabled it, so coming
		// back from the booking screen allows another tap.
		Button btn = (Button) findViewById(R.id.butTicketBtn);
		btn.setClickable(true);
	}

	/**
	 * 跳转到订票界面
	 * 
	 * @param view
	 */
	public void buyTicketBtnClick(View view) {
		// The booking screen opens only when LoginUtil returns login data; with null, the tap does
		// nothing.
		SharedPreferences data = LoginUtil.getLoginData(getBaseContext());
		if (data != null) {
			String id = String.valueOf(getIntent().getExtras().get("id"));
			Button btn = (Button) findViewById(R.id.butTicketBtn);
			// Disabling the button blocks a second launch from repeated taps until onResume
			// re-enables it.
			btn.setClickable(false);
			Intent it = new Intent(this, TourismBuyTicketActivity.class);
			// Id and price are passed as the CharSequence shown in the TextViews, not as the raw
			// values from the intent map.
			it.putExtra("id", tourism_id.getText());
			it.putExtra("price", money.getText());
			startActivity(it);
		}

	}

	/**
	 * 初始化切换按钮
	 */
	private void initGroup(List<String> titleList) {
		HorizontalScrollView myHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.hs_activity_tabbar);
		LinearLayout ll_activity_tabbar_content = (LinearLayout) findViewById(R.id.ll_activity_tabbar_content);
		// The tab bar is built in code and placed inside the horizontal scroll view's content
		// layout, one RadioButton per title.
		RadioGroup myRadioGroup = new RadioGroup(this);
		myRadioGroup.setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		myRadioGroup.setShowDividers(80);
		myRadioGroup.setOrientation(RadioGroup.HORIZONTAL);
		myRadioGroup.setGravity(Gravity.CENTER);
		ll_activity_tabbar_content.addView(myRadioGroup);
		myRadioGroup.setPadding(0, 0, 0, 0);
		myRadioGroup.setBackgroundColor(Color.argb(40, 208, 235, 211));
		// 通过频道列表添加RadioButton
		for (int i = 0; i < titleList.size(); i++) {
			String channel = titleList.get(i);
			// 实例化一个RadioButton
			RadioButton radio = new RadioButton(this);
			// 设置RadioButton属性
			radio.setButtonDrawable(android.R.color.transparent);
			WindowManager wm = this.getWindowManager();
			int width = wm.getDefaultDisplay().getWidth();
			// Each tab gets a third of the screen width less 9 px, so a 1080 px wide screen gives
			// (1080 - 9) / 3 = 357 px per tab, plus an equal weight of 17.
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams((width - 9) / 3,
					LayoutParams.MATCH_PARENT, (float) 17.0);
			radio.setLayoutParams(l);
			radio.setTextSize(15);
			radio.setGravity(Gravity.CENTER);
			radio.setText(channel);
			// The tag holds the title, but the listener tells the tabs apart by their place in the
			// group.
			radio.setTag(channel);
			radio.setTextColor(Color.BLACK);
			// 把RadioButton添加到RadioGroup中
			myRadioGroup.addView(radio);

		}
		// 绑定一个匿名监听器
		myRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						ImageView tv_tabname = (ImageView) findViewById(R.id.tv_tabname);
						// Every switch first clears the view and shows the loading drawable, so
						// the previous tab's image isn't left while the new one loads.
						tv_tabname.setBackground(null);
						tv_tabname.setImageResource(R.drawable.img_loading);
						// 获取点击的RadioButton的id
						int radioButtonId = group.getCheckedRadioButtonId();
						// 重置所有按钮的背景色
						for (int i = 0; i < group.getChildCount(); i++) {
							// Clearing every tab to white and then tinting only the checked one
							// keeps exactly one tab highlighted, using the same translucent tint
							// as the group background.
							group.getChildAt(i).setBackgroundColor(Color.WHITE);
						}
						// 根据id获取该RadioButton的实例
						RadioButton rb = (RadioButton) findViewById(radioButtonId);
						rb.setPadding(10, 10, 10, 15);
						rb.setBackgroundColor(Color.argb(40, 208, 235, 211));

						int dem = SizeHelper.dp2px(TourismDetailActivity.this, 140.0F).intValue();

						// The buttons are added without ids, so RadioGroup assigns them; the tab
						// is told by the checked button's place in the group: the first is product
						// features, the second the itinerary and the third ticket notes.
						if (group.indexOfChild(rb) == 0) {
							imageLoader.displayImage(produce, tv_tabname);

						}
						if (group.indexOfChild(rb) == 1) {
							imageLoader.displayImage(jerney_introduce, tv_tabname);
						}
						if (group.indexOfChild(rb) == 2) {
							imageLoader.displayImage(buy_ticket, tv_tabname);
						}
					}
				});

		if (!titleList.isEmpty()) {
			// 默认选中第一个RadioButton
			myRadioGroup.check(myRadioGroup.getChildAt(0).getId());
		}
	}

	/**
	 * 初始化ImageLoad
	 */
	public static void initImageLoader(Context context) {
	    // Shared defaults: a loading stub while fetching, a 1000 ms delay before each load,
	    // caching in memory and on disk, and no scaling.
	    DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.img_loading)//在ImageView加载过程中显示的图片
            .resetViewBeforeLoading(false)  //设置图片在下载前是否重置，复位
            .delayBeforeLoading(1000)//下载前的延迟时间
            .cacheInMemory(true) // 设置下载的图片是否缓存在内存中
            .cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
            .imageScaleType(ImageScaleType.NONE)  // 设置图片以如何的编码方式显示
            .displayer(new SimpleBitmapDisplayer()) // 直接显示图片
            .handler(new Handler())
            .build(); // 构建完成

	    // The memory cache holds 2 * 1024 * 1024 = 2,097,152 bytes, evicting by use frequency. The
	    // disk cache holds 50 * 1024 * 1024 = 52,428,800 bytes under external storage at
	    // /exampleRide/imgCache, with MD5-hashed file names. LIFO order loads the most recently
	    // requested image first.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
	            context)
	            .threadPriority(Thread.NORM_PRIORITY -2) // 加载线程的优先级
	            .denyCacheImageMultipleSizesInMemory() // 当同一个Uri获取不同大小的图片，缓存到内存时，只缓存一个。默认会缓存多个不同的大小的相同图片
	            .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))//使用按使用频率限制的内存缓存
	            .memoryCacheSize(2 * 1024 * 1024)  
	            .discCacheSize(50 * 1024 * 1024)  
	            .discCacheFileNameGenerator(new Md5FileNameGenerator()) //文件名生成器
	            .tasksProcessingOrder(QueueProcessingType.LIFO) //图片加载队列加载工作
	            .discCache(new TotalSizeLimitedDiscCache(
	                            new File(Environment.getExternalStorageDirectory()
	                                            + "/exampleRide/imgCache"), new Md5FileNameGenerator(), 50 * 1024 * 1024)) // 自定义缓存路径
	            .defaultDisplayImageOptions(options)   //使用定义的options
	            .writeDebugLogs() // Remove for releaseapp
	            .build(); // 开始构建
	    imageLoader = ImageLoader.getInstance();
	    imageLoader.init(config);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Makes menu icons visible through reflection before the share menu is inflated.
        setIconEnable(menu, true);
        getMenuInflater().inflate(R.menu.share_wx, menu);
        return true;
    }
	
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private void setIconEnable(Menu menu, boolean enable)
    {
        try
        {
            // Calls the hidden setOptionalIconsVisible on MenuBuilder. Any reflection failure is
            // printed and ignored, so the menu still shows, only without forced icons.
            Class clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            
            //MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
            m.invoke(menu, enable);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two share items map to the chat and timeline scenes. Every item, handled or not,
		// returns true.
		switch(item.getItemId()){
			case R.id.share_WXSceneSession:
				share2Weixin(SendMessageToWX.Req.WXSceneSession);
				break;
			case R.id.share_WXSceneTimeline:
				share2Weixin(SendMessageToWX.Req.WXSceneTimeline);
				break;
		}
		return true;
	}
	
	private void share2Weixin(int flag){
    	// Without the client installed, only a toast appears and no request is sent.
    	if(!api.isWXAppInstalled()){
    		Toast.makeText(this, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
    	}else{
    		
    		 Intent intent = getIntent();
    		 Bundle bundle = intent.getExtras();
    		 
    		 @SuppressWarnings("unchecked")
			 Map<String, Object> value = (Map<String, Object>) bundle.get("data");
    		 // Builds "itemId=<id>&imgUrl=<url>", e.g. "itemId=12&imgUrl=a.jpg", then appends it
    		 // encoded to baseurl + "app/index.html?pageType=5&paramList=".
    		 String paramOfShare = "";
             paramOfShare += "itemId="+value.get("id").toString();
             paramOfShare += "&imgUrl="+value.get("url").toString();
             // The share link is the baseurl resource plus a fixed index page whose paramList is
             // the encoded item parameters.
             String tempMsg = getResources().getString(R.string.baseurl);
             tempMsg += "app/index.html?pageType=5&paramList=";
             tempMsg += Base64Encoder.doParamEncode(paramOfShare);
    		
	        WXWebpageObject webpage = new WXWebpageObject();
	        webpage.webpageUrl =tempMsg;
	        WXMediaMessage msg = new WXMediaMessage(webpage);
	        msg.title = "示例出行";
	        msg.description = "快来跟我一起坐示例出行【"+value.get("title").toString()+"】";
	        // The app icon becomes the thumbnail: it is PNG-compressed at quality 100 into a byte
	        // array, and the bitmap is recycled because only the bytes are used afterwards.
	        Bitmap thumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
	        ByteArrayOutputStream output = new ByteArrayOutputStream();
	        thumb.compress(Bitmap.CompressFormat.PNG, 100, output);
	        thumb.recycle();
	        byte[] result = output.toByteArray();
	        try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	        msg.thumbData = result;
	        
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
	        // With a null type, the transaction id is just the current milliseconds as text; a
	        // type "img" at millisecond 42 would give "img42".
	        req.transaction = this.buildTransaction(null);
	        req.message = msg;
	        req.scene = flag;  							   // 发送场景：会话或朋友圈
	        api.sendReq(req);
    		
    	}
    }
    
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

	class MyHandler extends Handler {
		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg){
			// Other message codes are ignored.
			if(msg.what==111){
				ImageView tv_tabname = (ImageView) findViewById(R.id.tv_tabname);
				imageLoader.displayImage(produce, tv_tabname);
				loading.dismiss();
			}
		}
	}
}
