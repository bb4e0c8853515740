/*
 * Polls the server for a bus's position every 10 seconds while a client is bound, and pushes
 * matching coordinates to a registered listener. Binding starts a Timer whose task posts the bus
 * plate number taken from the bind Intent. The client reaches setCallback through the returned
 * MyBinder's getService. Positions are delivered only when the reply's schedule type and id equal
 * those carried in the Intent. Unbinding cancels the timer and drops the listener, and the
 * callback runs on the Timer's own thread rather than the caller's.
 */
package com.talroto.donkeybus.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.sf.json.JSONObject;

/**
 * 
 * 获取车辆的位置信息
 *
 */
public class BusPostionService extends Service{
	
	private Timer timer;
	/**
	 * Holds the Intent of the latest bind, whose extras busNo, scheduleType and scheduleId drive
	 * every poll.
	 */
	private Intent intent;
	
	private MyBinder myBinder = new MyBinder();
	
	/**
	 * Volatile because it is written by setCallback and onUnbind and read from the timer thread.
	 */
	private volatile Callback callback;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		this.intent = intent;
		
		// A fresh Timer is created on each bind and stopped only in onUnbind.
		timer = new Timer();
		
		// 每10秒查询一次车辆位置
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				
				Map<String,String> postdata = new HashMap<String,String>();
				
				postdata.put("busPlateNo", intent.getStringExtra("busNo"));
				JSONObject result = HttpRequestUtils.httpPost(getResources().getString(R.string.baseurlWithoutApp) + "/appDriverScheduleController/getBusPosition", JSONObject.fromObject(postdata));
				
				// The tick is skipped when the request failed (null), the reply is an empty
				// object, or either schedule key is missing from the reply or the Intent.
				if(result != null && !result.isEmpty() && result.get("scheduleType") != null && result.get("scheduleId") != null &&
						intent.getStringExtra("scheduleType") != null && intent.getStringExtra("scheduleId") != null) {
					
					String result_scheduleType = String.valueOf(result.get("scheduleType"));
					
					String intent_scheduleType = String.valueOf(intent.getStringExtra("scheduleType"));
					
					String result_scheduleId = String.valueOf(result.get("scheduleId"));
					
					String intent_scheduleId = String.valueOf(intent.getStringExtra("scheduleId"));
					
					// Both sides pass through String.valueOf, so a numeric scheduleId 12 in the
					// JSON matches the Intent's string "12".
					if(result_scheduleType.equals(intent_scheduleType) && result_scheduleId.equals(intent_scheduleId)) {
						
						double longitude = StringUtil.objToDouble(result.get("longitude"));
						double latitude = StringUtil.objToDouble(result.get("latitude"));
						
						// callback stays null until setCallback is called and is cleared again in
						// onUnbind, on the main thread, so it is read once.
						Callback callback = BusPostionService.this.callback;
						if(callback != null) {
							// Arguments go latitude first, then longitude, the reverse of the
							// order they are read above.
							callback.onDataChange(latitude, longitude);
						}
						
					}
					
				}
				
			}
		}, 0, 1000*10);
		
		return myBinder;
	}
	
	/**
	 * 
	 * 设置回调
	 *
	 * @param callback
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	public class MyBinder extends Binder{
		
		public BusPostionService getService() {
			return BusPostionService.this;
		}
		
	}
	
	public interface Callback{
		public void onDataChange(double latitude,double longitude);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Cancelling stops later ticks, and clearing callback means a tick still running that has
		// not read it yet delivers nothing.
		timer.cancel();
		callback = null;
		return super.onUnbind(intent);
	}
	
}
