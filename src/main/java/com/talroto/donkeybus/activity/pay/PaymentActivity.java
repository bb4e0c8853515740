/*
 * Lets a user pay for an order by WeChat, Alipay or an enterprise account. onCreate builds the
 * views and reads the amount, count and order type from the JSON in the intent extra "param"; if
 * that JSON has no order number, a worker thread fetches one and isNeedCreate tells the server to
 * create the order on submit. Picking a coupon goes through MyCouponActivity and returns in
 * onActivityResult. Submit starts a worker thread that posts the form and starts the chosen
 * payment, and results reach the UI thread as messages to MyHandler, which shares the activity's
 * fields with those threads.
 */
package com.talroto.donkeybus.activity.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talroto.donkeybus.IndexActivity;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.myinfo.MyCouponActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
* 支付界面
*
*/
public class PaymentActivity extends Activity{
	
	private EditText money;
	private EditText count;
	private EditText discount;
	private TextView coupon;
	private Handler handler;
	private Button submit;
	private IWXAPI api;
	private int pay_type = 0;  // 微信：0 , 支付宝：1, 企业：2
	private RadioGroup radioGroup;
	private RadioButton radio_weixin,radio_zhifubao,radio_qiye;
	/**
	 * Server order number, set from the intent or from message 0, and sent as orderNumber on
	 * submit.
	 */
	private String currentOrderNumber;
	/**
	 * True when the intent carried no order number; sent as the string "true" or "false" on
	 * submit.
	 */
	private boolean isNeedCreate;
	private LinearLayout pay_weixin,pay_zhifubao,pay_qiye;
	/**
	 * yhid is the coupon id from onActivityResult and stays null until a coupon is chosen;
	 * orderType comes from the intent JSON and decides whether enterprise pay is allowed.
	 */
	private String yhid,orderType;
	
	
	
	
	
	protected void onCreate(Bundle savedInstanceState) {
		// The API object is created before super.onCreate; the app is registered with it again
		// just before each WeChat request.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");  
		super.onCreate(savedInstanceState);
		ActionBarUtil.setSubPageActionBarLayout(this.getResources().getString(R.string.order_pay), getActionBar(), this);
        this.setContentView(R.layout.payment);
        // The handler must exist before initElement runs, because the fetch thread started there
        // posts to it.
        handler = new MyHandler();
		initElement();
		bindEvent();
	}
	private void initElement() {
		isNeedCreate = false;
		radio_weixin = (RadioButton)findViewById(R.id.payment_weixin_radio);
		radio_zhifubao = (RadioButton)findViewById(R.id.payment_zhifubao_radio);
		radio_qiye = (RadioButton)findViewById(R.id.payment_qiye_radio);
		coupon = (TextView)this.findViewById(R.id.payment_coupons);
		money = (EditText)this.findViewById(R.id.payment_money);
		count = (EditText)this.findViewById(R.id.payment_count);
		discount = (EditText)this.findViewById(R.id.payment_discount);
		submit = (Button)this.findViewById(R.id.payment_submit);
		radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup_pay_type);
		// Checked by default to match pay_type's initial value 0.
		radioGroup.check(R.id.payment_weixin_radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
                // Reads the group's checked id instead of checkedId; an id outside the three cases
                // leaves pay_type unchanged.
                int radioButtonId = group.getCheckedRadioButtonId();  
                switch (radioButtonId) {   
                case R.id.payment_weixin_radio:    
                		pay_type = 0;
                		
                    break;    
                case R.id.payment_zhifubao_radio:    
                	pay_type = 1;
                    break;  
                case R.id.payment_qiye_radio:    
                	pay_type = 2;
                    break;
                }    
            }   
        });
        // The "param" extra is turned into JSON here, and again on submit, where it is sent whole
        // to the server.
        JSONObject params = JSONObject.fromObject(this.getIntent().getExtras().get("param"));
        if(params != null){
        	money.setText(params.getString("money"));
        	count.setText(params.getString("goNum"));
        	orderType = params.getString("orderType");
        }
        // Any orderType other than "1", null included, disables the enterprise radio.
        if(!"1".equals(orderType)){//只有该订单类型支持企业支付
        	radio_qiye.setEnabled(false);
        }
        // Local that shadows the field; only a non-empty value is copied across, so an empty
        // string is treated like a missing key.
        String currentOrderNumber = null;
        if(params.containsKey("currentOrderNumber")){
        	currentOrderNumber = params.getString("currentOrderNumber");
        }
        if(currentOrderNumber != null && !"".equals(currentOrderNumber)){
        	this.currentOrderNumber = currentOrderNumber;
        }else{
        	//没有订单号时，标记提交时需要由服务器创建订单
        	isNeedCreate = true;
        	//异步获取商户支付订单号
			Thread getDataThread = new Thread(new Runnable(){
				@Override
				public void run() {
					// Empty map, so the request carries no fields.
					Map<String,String> param = new HashMap<String,String>();
					JSONObject result = HttpRequestUtils.httpPostForJSONObjectResult(getResources().getString(R.string.baseurlWithoutApp) + "/apppayment/getNumberList" , JSONObject.fromObject(param), false);
					// On a null result no message is sent and currentOrderNumber stays null.
					if(result != null){
						Message msg = new Message();
						msg.what = 0;
						Bundle data = new Bundle();
						// The numberList value is passed on as the order number; message 0 stores
						// it on the UI thread.
						data.putString("orderNumber", result.getString("numberList"));
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			});
			getDataThread.start();
        }
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK return from the coupon screen counts; the discount text is later sent as
		// CouponsNumber and the id as CouponsId.
		if(requestCode == CommonConstents.REQUESTCODE_MYCOUPONS && resultCode == Activity.RESULT_OK){
			discount.setText(data.getStringExtra("discount"));
			yhid = data.getStringExtra("id");
		}
	}
	
	
	
	
	private void bindEvent() {
		coupon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The request code ties the reply to onActivityResult, which reads its "discount"
				// and "id" extras.
				Intent intent = new Intent(PaymentActivity.this, MyCouponActivity.class);
				intent.putExtra("isNeedReturn", true);
				intent.putExtra("orderType", orderType);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_MYCOUPONS);
			}
		});
		submit.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				// Stays disabled until message 3 or a failed Alipay result enables it again, so
				// repeated taps cannot start parallel requests.
				submit.setEnabled(false);
				Toast.makeText(PaymentActivity.this, "获取订单中...", Toast.LENGTH_SHORT).show();
				
				//联网请求创建订单
				Thread getOrderThread = new Thread(new Runnable(){
					public void run() {
						try{
							// WeChat and Alipay both post to payUrl and enterprise pay posts to
							// qypayUrl; payid is also sent in the body.
							String payUrl = "/apppayment/alipay?payid=";
							String qypayUrl = "/apppayment/pyalipay?payid=";
							Map<String,String> param = new HashMap<String,String>();
							
							SharedPreferences loginData = LoginUtil.getLoginData(PaymentActivity.this);
							String userId = loginData.getString("userId", "");
							String userPhone = loginData.getString("userPhone", "");
							if(pay_type == 0){
								param.put("payType", "wxpay");
							}else if (pay_type == 1) {
								param.put("payType", "alipay");
							} else if (pay_type == 2) {
								param.put("payType", "qypay");
							}
							// payid copies payType, e.g. "alipay" when pay_type is 1.
							param.put("payid", param.get("payType"));
							param.put("userId", userId);
							param.put("CouponsId", yhid);
							param.put("CouponsNumber", discount.getText().toString());
							param.put("userPhone", userPhone);
							param.put("param", JSONObject.fromObject(PaymentActivity.this.getIntent().getExtras().get("param")).toString());
							param.put("clientType", "app");
							param.put("orderType", orderType);
							param.put("total", money.getText().toString());
							// May still be null if the fetch started in initElement has not
							// answered or failed; isNeedCreate is "true" in that case.
							param.put("orderNumber", currentOrderNumber);
							param.put("isNeedCreate", String.valueOf(isNeedCreate));
							// Code "true" leads to message 1 (toast, then home page). Any other
							// code leads to message 3 (toast, submit enabled again).
							if(pay_type == 2){//企业支付
								if(!"1".equals(orderType)){
									Toast.makeText(PaymentActivity.this, "该订单不支持企业支付", Toast.LENGTH_SHORT).show();
								}else{
									JSONObject result = HttpRequestUtils.httpPostForJSONObjectResult(getResources().getString(R.string.baseurlWithoutApp) + qypayUrl , JSONObject.fromObject(param), false);
									String code = (String) result.get("code");
									if("true".equals(code)){

										Message msg = new Message();
										msg.what = 1;
										Bundle data = new Bundle();
										msg.obj = result.get("msg");
										msg.setData(data);
										handler.sendMessage(msg);

									}else{
										Message msg = new Message();
										msg.what = 3;
										Bundle data = new Bundle();
										msg.obj = result.get("msg");
										msg.setData(data);
										handler.sendMessage(msg);
									}
								}
							}else if(pay_type == 0){
								// WeChat expects a JSON reply holding the signed fields that
								// PayReq needs.
								JSONObject result = HttpRequestUtils.httpPostForJSONObjectResult(getResources().getString(R.string.baseurlWithoutApp) + payUrl , JSONObject.fromObject(param), false);
								if(result != null){
									if(pay_type == 0){
										//微信支付跳转
										//注册微信
										PayReq req = new PayReq();
										// Each field is copied from the reply; getString throws
										// when a key is missing, and the catch turns that into
										// message 3.
										req.appId = result.getString("appid");  
										req.partnerId = result.getString("partnerid");  
										req.prepayId = result.getString("prepayid");  
										req.nonceStr = result.getString("noncestr");  
										req.timeStamp = result.getString("timestamp");  
										req.packageValue = result.getString("package");  
										req.sign = result.getString("sign");  
										req.extData = "app data";
										PaymentActivity.this.api.registerApp("YOUR_WECHAT_APP_ID");
										// sendReq is false when WeChat is not installed.
										boolean sent = api.sendReq(req);
										// Once the request has gone to WeChat, isNeedCreate is
										// cleared so a later submit sends "false"; message 3 then
										// enables submit again.
										isNeedCreate = false;
										Message msg = new Message();
										msg.what = 3;
										msg.obj = sent ? "请在微信中完成支付" : "您还未安装微信客户端";
										handler.sendMessage(msg);
									}
								}else{
									// A null WeChat reply enables submit again with a retry text.
									handler.obtainMessage(3, "获取订单失败，请稍后再试").sendToTarget();
								}
							}else{
								// Alipay expects a plain string reply, which is handed straight to
								// PayTask as the order info.
								String result = HttpRequestUtils.httpPostForStringResult(getResources().getString(R.string.baseurlWithoutApp) + payUrl , JSONObject.fromObject(param), false);
								if(result == null){
									Message msg = new Message();
									msg.what = 3;
									Bundle data = new Bundle();
									msg.obj = "获取订单失败，请稍后再试";
									msg.setData(data);
									handler.sendMessage(msg);
									isNeedCreate = false;
								}else{
									//创建支付订单类成功
									//支付宝支付跳转
									PayTask alipay = new PayTask(PaymentActivity.this);
									// pay blocks until the Alipay flow ends, which is why it runs
									// on this worker thread; its result string goes to message 2.
									String payResult = alipay.pay(result, true);
									Message msg = new Message();
									msg.what = 2;
									Bundle data = new Bundle();
									msg.obj = payResult;
									msg.setData(data);
									handler.sendMessage(msg);
									
								}
							}
						}catch(Exception e){
							// Any failure here, including a null enterprise result, is logged and
							// shown, and submit is enabled again.
							Log.e("PAY_GET", "异常：" + e.getMessage());
							e.printStackTrace();
							handler.obtainMessage(3, "获取订单失败，请稍后再试").sendToTarget();
						}
					}
				});
				getOrderThread.start();	
			}
		});
	}

	
	
	
	
	
	/**
	 * Built in onCreate on the main thread, so handleMessage runs there and may touch views and
	 * start activities.
	 */
	private class MyHandler extends Handler {
		@SuppressLint("HandlerLeak")
		public MyHandler() {
		}

		public void handleMessage(Message msg) {
			// what codes: 0 = fetched order number, 1 = toast then open IndexActivity on page 1, 2
			// = Alipay result string, 3 = toast, then submit enabled again.
			switch (msg.what) {
			case 0:// 保存获取到的订单号
				Bundle data = msg.getData(); 
				String orderNumber = data.getString("orderNumber");
				// The field changes only on a successful fetch; submit reads it later.
				currentOrderNumber = orderNumber;
				break;
			case 1: //提示消息并跳转到首页
				Toast.makeText(PaymentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(PaymentActivity.this, IndexActivity.class);
				intent.putExtra("topage", 1);
				startActivity(intent);
				break;
			case 2: //支付宝支付结果
				// Parses the Alipay result string; "9000" opens IndexActivity with a success
				// toast, and any other status, e.g. "8000", shows the memo and enables submit
				// again.
				PayResult payResult = new PayResult((String) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					intent = new Intent(PaymentActivity.this, IndexActivity.class);
					intent.putExtra("topage", 1);
					startActivity(intent);
					Toast.makeText(PaymentActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PaymentActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PaymentActivity.this, payResult.getMemo(), Toast.LENGTH_SHORT).show();
					}
					submit.setEnabled(true);
				}
				break;
			case 3: // 错误或未支付消息
				Toast.makeText(PaymentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				submit.setEnabled(true);
				break;
			default:
				break;
			}
		}
	}

}
