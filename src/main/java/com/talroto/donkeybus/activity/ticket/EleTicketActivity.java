/*
 * Shows one electronic bus ticket. onCreate reads the ticket id, order type and state from the
 * launching intent, and a background thread posts them to a type-specific endpoint. The first
 * returned record goes to MyHandler on the UI thread, which fills the views and draws a QR code of
 * the ticket's vCode. The options menu is built from the intent's state and type; its items start
 * a QR scan to validate the ticket, a confirmed refund request, an evaluation screen or a route
 * map. Every network call runs on its own thread and reports back through the shared handler by
 * message code, and the handler also hides the loading dialog.
 */
package com.talroto.donkeybus.activity.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.enums.OrderTypeEnum;
import com.talroto.donkeybus.helper.SizeHelper;
import com.talroto.donkeybus.myinfo.MyEvaluationActivity;
import com.talroto.donkeybus.utils.EncodingHandler;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class EleTicketActivity extends Activity{
	private Handler handler;
	private TextView busNO;
	private TextView ticketDate;
	private TextView ticketTime; 
	private ImageView ticketImg;
	private TextView ticketPhone;
	private TextView ticketCode;
	/**
	 * Ticket state from the intent; onCreateOptionsMenu compares it with the literal states "已退票",
	 * "未评价", "未验票" and "已评价".
	 */
	private String state;
	//动态菜单项ID
	private final int pingjia_id = 1573;
	private final int yanpiao = 1574;
	private final int tuipiao = 1575;
	private final int chakanluxian = 1576;
	/**
	 * Ticket id from the intent extra "id"; String.valueOf turns a missing extra into the text
	 * "null".
	 */
	private String tickit_id;
	/**
	 * Order type code as a string, such as "1", "3", "4" or "6"; it picks the fetch endpoint and
	 * is compared with OrderTypeEnum int values.
	 */
	private String type;
	/**
	 * orderId through paytype stay null until initData runs, and the refund request sends whatever
	 * they hold at that moment.
	 */
	private String orderId;
	private String price;
	private String amount;
	private String userId;
	private String go_date;
	private String ticketId;
	private String paytype;
	private TextView driverID;
	private TextView scheduleId;
	private SharedPreferences loginData;
	private CustomProgressDialog loading;

	 /**
	  * Request code passed to startActivityForResult for the scanner and matched again in
	  * onActivityResult.
	  */
	 private final static int SCANNIN_GREQUEST_CODE = 1;
	 
	/**
	 * 初始化函数
	 */
	private void initElement(){
		loginData=LoginUtil.getLoginData(getBaseContext());
		tickit_id=String.valueOf(getIntent().getExtras().get("id"));
		type=String.valueOf(getIntent().getExtras().get("type"));
		state=String.valueOf(getIntent().getExtras().get("state"));
    	// Created here on the UI thread, so messages sent from the worker threads are handled on
    	// it.
    	handler = new MyHandler();
    	busNO=(TextView) findViewById(R.id.ticket_busno);
    	ticketDate=(TextView) findViewById(R.id.ticket_date);
    	ticketTime=(TextView) findViewById(R.id.ticket_time);
    	ticketImg=(ImageView) findViewById(R.id.ticket_img);
    	ticketPhone=(TextView) findViewById(R.id.ticket_phone);
    	ticketCode=(TextView) findViewById(R.id.ticket_code);
    	driverID=(TextView) findViewById(R.id.ticket_driverid);
    	 scheduleId=(TextView) findViewById(R.id.ticket_scheduleId);
	}
	
	/**
	 * 为界面元素赋值
	 */
	private void initData(JSONObject json_obj){
		orderId=String.valueOf(json_obj.get("orderId"));
		// Tourism and chartered orders take the refund price from "price"; every other type uses
		// "lastPrice".
		if(type.equals(String.valueOf(OrderTypeEnum.Tourism.getIntValue())) || type.equals(String.valueOf(OrderTypeEnum.Chartered.getIntValue())))
			price=String.valueOf(json_obj.get("price"));
		else 
			price=String.valueOf(json_obj.get("lastPrice"));
		amount=String.valueOf(json_obj.get("amount"));
		go_date=String.valueOf(json_obj.get("ridedate"));
		// userId comes from stored login data, not from the server reply.
		userId=loginData.getString("userId", "");
		paytype=String.valueOf(json_obj.get("payType"));
		ticketId=tickit_id;
		
		// The vCode is both drawn as the QR image and shown as text; ticket validation later sends
		// the text view's value.
		ticketImg.setImageBitmap(createQRCodeWithLogo(String.valueOf(json_obj.get("vCode"))));
		busNO.setText(String.valueOf(json_obj.get("busNumber")));
		ticketDate.setText(String.valueOf(json_obj.get("ridedate")).split(" ")[0]);
		// ridedate must be a date, one space, then a time with at least one colon; a time part of
		// "08:30:00" gives "08:30", since everything from the last colon is dropped.
		String time=String.valueOf(json_obj.get("ridedate")).split(" ")[1].substring(0, String.valueOf(json_obj.get("ridedate")).split(" ")[1].lastIndexOf(":"));
		ticketTime.setText(time);
		busNO.setText(String.valueOf(json_obj.get("busNumber")));
		ticketPhone.setText(String.valueOf(json_obj.get("phoneNumbmer")));
		ticketCode.setText(String.valueOf(json_obj.get("vCode")));
		// A null driverId or scheduleId becomes empty text, which later feeds the extras for the
		// evaluation and route screens.
		if(json_obj.get("driverId")!=null)
			driverID.setText(String.valueOf(json_obj.get("driverId")));
		else
			driverID.setText("");
		if(json_obj.get("scheduleId")!=null)
			scheduleId.setText(String.valueOf(json_obj.get("scheduleId")));
		else
			scheduleId.setText("");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.ele_ticket);
        // One loading dialog is shared by every request, and each handler branch hides it.
        loading=new CustomProgressDialog(this,"处理中...",R.anim.frame);
        ActionBarUtil.setSubPageActionBarLayout("车票", getActionBar(), this);
        // initElement must come first, because findData's thread reads type, tickit_id, loginData
        // and handler.
        initElement();
        findData();
    }
    
    /**
	 * 创建二维码
	 */
	private Bitmap createQRCodeWithLogo(String text){
		Bitmap bitmap=null;
        try{  
               // The QR code is 160 dp square, converted to pixels for this screen.
               Bitmap qrBitmap = EncodingHandler.createQRCode(text, SizeHelper.dp2px(getBaseContext(),160.0F).intValue());
               InputStream inputStream = getResources().openRawResource(R.drawable.logo);
               BitmapFactory.Options options=new BitmapFactory.Options();
               options.inJustDecodeBounds=false;
               //缩放比
               options.inSampleSize=5;
               // The logo is decoded subsampled, so it comes out smaller than the QR code.
               Bitmap image_logo=BitmapFactory.decodeStream(inputStream,null,options);
               inputStream.close();
               // A new bitmap of the QR code's size and config is drawn on: the QR code first,
               // then the logo centred over it.
               bitmap = Bitmap.createBitmap(qrBitmap.getWidth(), qrBitmap.getHeight(), qrBitmap.getConfig());  
               Canvas canvas = new Canvas(bitmap);  
               canvas.drawBitmap(qrBitmap, 0, 0, null);  
               // Centring example: a 480 px code and a 96 px logo give an offset of 240 - 48 = 192
               // on each axis.
               canvas.drawBitmap(image_logo, qrBitmap.getWidth() / 2 - image_logo.getWidth() / 2,qrBitmap.getHeight() / 2 - image_logo.getHeight() / 2, null);    
               ImageView img=(ImageView) findViewById(R.id.ticket_img);
        } catch(WriterException | IOException e){  
               e.printStackTrace();  
        }
        // Returns null when QR encoding or closing the logo stream throws, and the image view is
        // then cleared.
        return bitmap;
	}
	
	private void findData(){
    	loading.show();
    	Thread getDataThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
    			String basePath=getResources().getString(R.string.baseurlWithoutApp);
    			String url=basePath;
    			
    			Map<String, String> map=new HashMap<String, String>();
    	    	map.put("start", "0");
    	    	map.put("id", tickit_id);
    	    	map.put("end", "1");
    	    	map.put("userId", loginData.getString("userId", ""));
    	    	// Types 1, 3, 4 and 6 each have their own endpoint; the switch only appends the
    	    	// path to the base URL.
    	    	switch(type){
				case "1"://上下班
					url+="/app/ticket/getGoWorkTicketData";
					break;
				case "3"://旅游
					url+="/app/ticket/getTourismTicketData";
					break;
				case "4"://拼车
					url+="/app/ticket/getCarpoolTicketData";
					break;
				case "6"://包车
					url+="/app/ticket/getCharteredTicketData";
					break;
				}
    	    	// start 0 and end 1 ask for a single record, and only element 0 is used. An
    	    	// empty array is handled as no reply.
    	    	JSONArray jsonarray=HttpRequestUtils.httpPostForJSONArrayResult(url,JSONObject.fromObject(map) , false);
    	    	Message msg=new Message();
    	    	// Both outcomes use code 1; with no obj the handler only hides the loader, and the
    	    	// views keep their layout values.
    	    	if(jsonarray==null || jsonarray.isEmpty()){
    				msg.what=1;
    				handler.sendMessage(msg);
    			}else{
    				msg.what=1;
    				msg.obj=jsonarray.get(0);
    				handler.sendMessage(msg);
    			}
			}
		});
    	getDataThread.start();
    	
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.ele_ticket_menu, menu);
	    // The checks run in order on the same menu, so one state can both lose the validation item
	    // and gain another.
	    if(state.equals("已退票")){
	    	menu.removeItem(R.id.ticket_yanpiao);
	    }
	    // For "未评价" the evaluation item takes the place of validation.
	    if(state.equals("未评价")){
	    	//去除验票，加上评价
	    	menu.add(0, pingjia_id, 3, "我要评价");
	    	menu.removeItem(R.id.ticket_yanpiao);
	    }
	    if(state.equals("未验票")){
	    	//加上退票
	    	menu.add(0, tuipiao, 4, "我要退票");
	    }
	    // The route item depends only on type (commute and real-time ride orders), whatever the
	    // state.
	    if(type.equals(String.valueOf(OrderTypeEnum.GoAndBackWork.getIntValue()))||type.equals(String.valueOf(OrderTypeEnum.RealTimeRide.getIntValue()))){
	    	//加上查看路线
	    	menu.add(0, chakanluxian, 4, "查看路线");
	    }
	    if(state.equals("已评价")){
	    	menu.removeItem(R.id.ticket_yanpiao);
	    }
	     
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    	// The scanner's result comes back through onActivityResult under
	    	// SCANNIN_GREQUEST_CODE.
	    	case R.id.ticket_yanpiao:
		    	Intent intent = new Intent();
				intent.setClass(EleTicketActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				//开启扫描二维码
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
		    	return true;
	    	// After its branches this case breaks out to the final return true.
	    	case tuipiao:
	    		// Enterprise-paid orders (paytype "qypay") never reach the refund request, nor does a
	    		// ticket whose data has not loaded (paytype still null).
	    		if(paytype==null){
	    			Toast.makeText(this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
	    		}else if(paytype.equals("qypay")){
	    			Toast.makeText(this, "sorry,企业支付不支持退票。", 40).show();
	    		}else{
	    			// The refund request runs only after the user confirms; cancelling does
	    			// nothing.
	    			new AlertDialog.Builder(this).setTitle("退票").setMessage("您确定要退票吗？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				loading.show();
	        				Thread t=new Thread(new Runnable() {
	        					@Override
	        					public void run() {
	        						String basePath=getResources().getString(R.string.baseurlWithoutApp);
	        						Map<String, Object> map=new HashMap<String,Object>();
	        						map.put("orderId", orderId);
	        						map.put("price", price);
	        						map.put("go_date", go_date);
	        						map.put("userId", userId);
	        						map.put("paytype", paytype);
	        						map.put("amount",amount);
	        						map.put("ticketId", ticketId);
	        						// Posts the order fields that initData stored; the reply, or
	        						// null, goes to the handler as code 3.
	        						JSONObject json=HttpRequestUtils.httpPostForJSONObjectResult(basePath+"/apppayment/refund", JSONObject.fromObject(map), false);
	        						Message msg=new Message();
	        						msg.what=3;
	        						msg.obj=json;
	        						handler.sendMessage(msg);
	        					}
	        				});
	        				t.start();
	        			}
	        		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        			}
	        		}).show();
	    		}
	    		break;
	    	case pingjia_id:
	    		Intent pingjia_intent = new Intent(EleTicketActivity.this,MyEvaluationActivity.class);
	    		pingjia_intent.putExtra("ticketId", tickit_id);
	    		pingjia_intent.putExtra("driverId", String.valueOf(driverID.getText()));
	    		startActivity(pingjia_intent);
	    		break;
	    	case chakanluxian:
	    		Intent luxian_intent = new Intent(this, EleTicketMapActivity.class);
		    	luxian_intent.putExtra("ticketId", tickit_id);
		    	luxian_intent.putExtra("type", type);
		    	luxian_intent.putExtra("scheduleId", String.valueOf(scheduleId.getText()));
		    	luxian_intent.putExtra("busNO", busNO.getText().toString());
		    	luxian_intent.putExtra("stationStart", getIntent().getStringExtra("stationStart"));
		    	luxian_intent.putExtra("stationEnd", getIntent().getStringExtra("stationEnd"));
				startActivity(luxian_intent);
	    		break;
	    	default:
	    		return false;
	    }
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 扫描结果回调
		case SCANNIN_GREQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The scanned text is sent as bus_id, next to this ticket's code and type.
				final String result = data.getExtras().getString("result").toString();
				loading.show();
				Thread validateThread=new Thread(new Runnable() {
					@Override
					public void run() {
						String basePath=getResources().getString(R.string.baseurlWithoutApp);
						Map<String, Object> map=new HashMap<String, Object>();
						map.put("type", type);
						map.put("ticket_code", String.valueOf(ticketCode.getText()));
						map.put("bus_id", result);
						JSONObject jsonObject=HttpRequestUtils.httpPostForJSONObjectResult(basePath+"/app/ticket/validateTicket", JSONObject.fromObject(map), false);
						//是否验票成功
						Boolean flag=jsonObject!=null && new Boolean(String.valueOf(jsonObject.get("result")));
						if(flag){
							// The beep plays only on success, and each player releases itself when
							// playback ends.
							MediaPlayer mp=MediaPlayer.create(getBaseContext(), R.raw.beep);
					       	mp.setVolume(5, 7);
					       	mp.start();
					       	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					       		public void onCompletion(MediaPlayer player) {
					       			player.release(); // 播放完释放播放器
					       		}
					       	});
					    	}
						// Sent on both success and failure; the loader hides and no toast is shown
						// for either outcome.
						handler.sendEmptyMessage(2);
					}
				});
				validateThread.start();
			}
			break;
		}
	}
	/**
	 * Runs on the UI thread and dispatches by msg.what: 1 for ticket data, 2 for validation
	 * finished, 3 for the refund reply.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			if(msg.what==1){
				loading.hide();
				if(msg.obj!=null)
					initData((JSONObject) msg.obj);
			}
			if(msg.what==2){
				loading.hide();
			}
			if(msg.what==3){
				loading.hide();
				JSONObject json=(JSONObject) msg.obj;
				// Shows the server's "msg" text, or the network error text when no reply arrived.
				Toast.makeText(EleTicketActivity.this, json==null ? "网络错误，请稍后再试" : json.getString("msg"), 4).show();
			}
		}
	}
}
