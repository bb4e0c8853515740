/*
 * Runs the ticket-purchase screen for a tour, where the user picks a departure date, a boarding
 * place and passengers, then submits to payment. Each picker opens a wheel dialog and starts a
 * background thread that posts the tour's options from the server into lists and name-to-id maps.
 * The thread then sends a code to MyHandler, which fills the wheel on the main thread or shows the
 * waiting dialog. Chosen passengers live in static lists shared by every instance, so
 * initCacheData clears them on create. tourismPay checks remaining seats and the form on a worker
 * thread, then either opens PaymentActivity with the order map or shows a toast.
 */
package com.talroto.donkeybus.activity.tourism;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.activity.pay.PaymentActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.utils.ValidatorUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.WheelView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class TourismBuyTicketActivity extends Activity{
	/**
	 * Built by choosePassagers but not shown there; MyHandler shows it once the passenger pool is
	 * ready.
	 */
	private AlertDialog.Builder passagersAlert;
	private WheelView dateWV,placeWV,passageWV;
	private String tourism_id;
	/**
	 * place2IDMap maps a place name to its server id; date2IDMap maps the full date label, seat
	 * count included, to the date id.
	 */
	private Map<String, String> place2IDMap,date2IDMap;
	/**
	 * The wheel listener sets oneChoose and lastChoose to the same item; the confirm button uses
	 * the first pool item whenever they differ.
	 */
	private String oneChoose = "0";
	private String lastChoose= "-1";
	/**
	 * The pool of "name--card" strings not yet chosen; choosedPassagers holds maps with "name" and
	 * "card" keys and backs the list view.
	 */
	private static List<String> passagers = new ArrayList<String>();
	private static List<Map<String, String>> choosedPassagers = new ArrayList<Map<String,String>>();
	/**
	 * Maps "name--card" to the passenger's server id, for the order's idCardID list and the edit
	 * intent.
	 */
	private Map<String, String> passager2IDMap;
	private String chooseGoOutDate = "";
	private String chooseGoOutPlace = "";
	private List<String> goOutPlaceLst;
	private List<String> goOutDateLst;
	private String price;
	private int goOutNum = 0;
	private ListView passagersListView = null;
	private Handler handler;
	/**
	 * Message codes that MyHandler tells apart.
	 */
	private final int msg_place = 2;
	private final int msg_date = 1;
	private final int msg_passger = 3;
	private final int can_submit = 4;
	private final int can_not_submit = 5;
	/**
	 * Stays true until a passenger request returns a non-null array.
	 */
	private boolean isFirstLoadPassagers = true;
	private SharedPreferences loginData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourism_buyticket);
		ActionBarUtil.setSubPageActionBarLayout("周边游购票", getActionBar(), TourismBuyTicketActivity.this);
		// Supplies the userId sent when passengers are requested.
		loginData = LoginUtil.getLoginData(this.getBaseContext());
		passagersListView = (ListView) findViewById(R.id.passagers_listview);
		initCacheData();
	}
	
	
	private void initCacheData(){
		date2IDMap = new HashMap<String, String>();
		passager2IDMap = new HashMap<String,String>();
		place2IDMap = new HashMap<String, String>();
		// Created on the main thread, so messages posted by the worker threads are handled on the
		// UI thread.
		handler = new MyHandler();
		// The "id" and "price" extras are required; price is later parsed as a double.
		tourism_id = getIntent().getExtras().getString("id").toString();
		price = getIntent().getExtras().getString("price").toString();
		goOutPlaceLst = new ArrayList<String>();
		goOutDateLst = new ArrayList<String>();
		chooseGoOutDate = "";
		chooseGoOutPlace = "";
		goOutNum = 0;
		// The lists are static, so this drops passengers left over from an earlier instance.
		choosedPassagers.clear();
		passagers.clear();
		oneChoose = "0";
		lastChoose = "-1";
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume, including a return from the passenger editor; MyHandler sets it
		// again before showing the passenger dialog.
		oneChoose = "";
	}
	


	public void tourismPay(View view){
		// The check makes a blocking HTTP request, so it runs off the main thread and reports back
		// only through a message.
		Thread checkTicketThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final TextView date = (TextView)findViewById(R.id.tourism_goout_date);
				final TextView place = (TextView)findViewById(R.id.tourism_goout_place);
				final TextView  go_num = (TextView)findViewById(R.id.goout_num);
				final EditText phone = (EditText)findViewById(R.id.tourism_phone);
				Map<String, Object> params = new HashMap<String, Object>();
				List<String> cards = new ArrayList<String>();
				params.put("orderType", "3");
				params.put("zbtourismID", tourism_id);
				// The shown date has its seat-count suffix cut off, so it is matched against keys
				// with that suffix removed too.
				params.put("rideDateID", getDateIDIgnoreTicketNum(String.valueOf(date.getText())));
				params.put("abroadPlaceID", place2IDMap.get(String.valueOf(place.getText())));
				// Drops the text after the last space, the weekday: a shown "A B W" gives goTime
				// "A B".
				params.put("goTime", String.valueOf(date.getText()).
						substring(0,String.valueOf(date.getText()).lastIndexOf(" ")));
				params.put("goNum", String.valueOf(go_num.getText()));
				params.put("phone", String.valueOf(phone.getText()));
				// Each chosen passenger is turned back into its server id through the "name--card"
				// key.
				for (Map<String, String> map : choosedPassagers) {
					String info = map.get("name")+"--"+map.get("card");
					cards.add(passager2IDMap.get(info));
				}
				
				params.put("idCardID", cards);
				params.put("price", price);
				// Example: price "50.0" and a count of "3" give money 150.0.
				params.put("money", Double.parseDouble(price)*Integer.parseInt(String.valueOf(go_num.getText())));
			    Map<String, String> param = new HashMap<String, String>();
				// The seat request sends only the date id.
				param.put("id", String.valueOf(params.get("rideDateID")));
				JSONObject json = HttpRequestUtils.httpPostForJSONObjectResult(TourismActivity.url_ticket_no, 
						JSONObject.fromObject(param), false);
			    Message msg = new Message();
			    String errInfo = "";
			    if(date.getText().equals("请选择出行时间   >")){
			    	errInfo = "请选择出行时间";
			    	msg.what = can_not_submit;
			    	params.put("msg",errInfo);
					msg.obj = params;
			    } else if(json == null){
			    	msg.what = can_not_submit;
			    	params.put("msg","网络错误，请稍后再试");
					msg.obj = params;
			    } else {
			    	// Remaining seats are seatNumber minus registrationNumber: 40 seats with 38
			    	// registered leaves 2, so a goNum of 3 is refused.
			    	if( Integer.parseInt(String.valueOf(json.get("seatNumber"))) 
				    		- Integer.parseInt(String.valueOf(json.get("registrationNumber")))
				    		>= Integer.parseInt(params.get("goNum").toString())) {
				    	// These field checks run only when enough seats remain; the first one that
				    	// fails sets the message.
				    	if(place.getText().equals("请选择出行地点    >")){
					    	errInfo = "请选择出发地点";
				    	}
				    	else if(go_num.getText().equals("0")){
					    	errInfo = "请至少添加一为出行人";
				    	}
				    	else if(phone.getText() == null){
					    	errInfo = "请填写联系电话";
				    	}
				    	else if(!ValidatorUtil.isMobile(phone.getText().toString())){
					    	errInfo = "请填写正确的联系方式";
				    	}
		
				    	// An empty errInfo means every check passed.
				    	if(errInfo.equals("")){
				    		msg.what = can_submit;
							msg.obj = params;
				    	} else {
				    		msg.what = can_not_submit;
				    		params.put("msg",errInfo);
							msg.obj = params;
				    	}
	
			    	} else {
				    	msg.what = can_not_submit;
			    		params.put("msg","票已经被抢走或剩余票不足");
						msg.obj = params;
			    	}	
			    }
				// Both outcomes carry the params map; a failure adds the "msg" entry that
				// MyHandler shows as a toast.
				handler.sendMessage(msg);
			}
		});
		checkTicketThread.start();
	}
	
	
	
	/**
	 * Compares each key up to its last space, which removes the " (N张)" suffix, and returns the
	 * first match's id, or "" when none match, as when the date field still shows its prompt.
	 */
	private String getDateIDIgnoreTicketNum(String text){
		for (Map.Entry<String, String> entry : date2IDMap.entrySet()) {
			String key = entry.getKey();
			String key_substring = key.substring(0,key.lastIndexOf(" "));
			if(key_substring.equals(text)){
				return entry.getValue();
			}	
		}
		return "";
	}
	
	/**
	 * Opens the editor in "save" mode with request code 0; its result reaches onActivityResult.
	 */
	public void addPassager(View view){
		Intent itent = new Intent(TourismBuyTicketActivity.this, TourismPassagersActivity.class);
		itent.putExtra("type", "save");
		startActivityForResult(itent, 0);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 0, the value of Activity.RESULT_CANCELED, and request code 0, used by
		// both editor launches, are handled.
		if(resultCode == 0){
			if(requestCode == 0){
				if(data!=null){
					String type = data.getExtras().getString("type");
					// The "data" extra holds a map whose own "data" entry carries the passenger's
					// name, idCard and id.
					Map<String, Object> dataMap = (Map<String, Object>) data.getExtras().
							get("data");
					Map<String, String> json = (Map<String, String>) dataMap.get("data");
					String name = String.valueOf(json.get("name"));
					String card = String.valueOf(json.get("idCard"));
					String id = String.valueOf(json.get("id"));
					Map<String, String> jsonMap = new HashMap<String, String>();
					jsonMap.put("name", name);
					jsonMap.put("card", card);
					// Edit mode: find the old key that has the returned id, replace the chosen
					// entry with that old name and card, and re-key the id map.
					if(!type.equals("save")){
						for (Map.Entry<String, String> entry : passager2IDMap.entrySet()) {
							String p_id = entry.getValue();
							String p_info = entry.getKey();
							if(p_id.equals(id)){
								for (Map<String, String> map : choosedPassagers) {
									if(map.get("name").equals(p_info.split("--")[0]) 
								    && map.get("card").equals(p_info.split("--")[1])){
										// Removing during a for-each is followed at once by break,
										// so the iterator is not advanced over the changed list.
										choosedPassagers.remove(map);
										choosedPassagers.add(jsonMap);
										break;
									}
								}
								// Also followed by break, for the same reason, as the map is
								// changed while its entry set is being iterated.
								passager2IDMap.remove(p_info);
								passager2IDMap.put(name + "--" + card, id);
								break;
							}
						}
					} else {
						// A new passenger goes straight into the chosen list and the count, not
						// into the pool.
						goOutNum++;
						choosedPassagers.add(jsonMap);
						passager2IDMap.put(name + "--" + card, id);
					}
					initListView();
				}
			}
		}
	}
	
	private void initListView(){
		// A new adapter is built on each call over the static chosen list, mapping its "name" and
		// "card" keys to the row views.
		SimpleAdapter adapter = new SimpleAdapter(this,
				choosedPassagers,
				R.layout.tourism_passagers_item,
				new String[]{"name","card"} ,
	            new int []{R.id.passage_name, R.id.passage_card});
		passagersListView.setAdapter(adapter);
		TextView text = (TextView)findViewById(R.id.goout_num);
		// The count label mirrors goOutNum, which every add and delete path updates.
		text.setText(goOutNum + "");
		passagersListView.setOnItemLongClickListener(new ListViewLongClickListener());
		passagersListView.setOnItemClickListener(new ListViewOnClickListener());
	}
	
	public void choosePassagers(View view){
		   // The dialog is only built here; MyHandler either shows it or opens the editor when the
		   // pool is empty.
		   final View outerView = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
		   passageWV = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
		   passageWV.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				oneChoose = item;
				lastChoose = oneChoose;
			}
		   });
		   passagersAlert= new AlertDialog.Builder(this)
		   .setTitle("请选择人员信息")
		   .setView(outerView)
		   .setIcon(R.drawable.radio)
		   .setPositiveButton("确认选择", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming adds one to the count and moves the picked string from the pool to
				// the chosen list.
				goOutNum++;
				TextView text = (TextView)findViewById(R.id.goout_num);
				text.setText(goOutNum + "");
				// When the user did not scroll during this dialog, the two values can differ, and
				// the first pool item is used, which is also the one MyHandler preselected.
				if(!oneChoose.equals(lastChoose)){
					oneChoose = passagers.get(0);
				}
				passagers.remove(oneChoose);
				Map<String, String> temp = new HashMap<String,String>();
				// Splits "name--card" at "--" into the two row fields.
				temp.put("name", oneChoose.split("--")[0]);
				temp.put("card", oneChoose.split("--")[1]);
				choosedPassagers.add(temp);
				initListView();
			}
		   });
		   Thread passagerThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The server is asked for passengers until one open has got the list, even when
				// the pool holds a deleted passenger. After that the pool is kept locally by
				// choosing and deleting.
				if(passagers.isEmpty() || isFirstLoadPassagers){
					if(isFirstLoadPassagers){
						Map<String, String> param = new HashMap<String, String>();
						param.put("userId", loginData.getString("userId", ""));
						JSONArray array =  HttpRequestUtils.httpPostForJSONArrayResult(TourismActivity.url_passages,
								JSONObject.fromObject(param), false);
						if(array != null){
							for (Object object : array) {
								JSONObject value = JSONObject.fromObject(object);
								// Duplicates are kept out of the pool, but the id map is refreshed
								// for every returned passenger.
								if(!passagers.contains(value.getString("name")+"--"+ value.getString("idCard"))){
									passagers.add(value.getString("name")+"--"+ value.getString("idCard"));
								}
								passager2IDMap.put(value.getString("name")+"--"+ value.getString("idCard"), 
										String.valueOf(value.get("id")));
							}
							// Passengers already chosen are taken out again, so the pool lists
							// only those not yet chosen.
							for (Map<String, String> map : choosedPassagers) {
								String info = map.get("name")+"--"+map.get("card");
								if(passagers.contains(info)){
									passagers.remove(info);
								}	
							}
							// Set only on a non-null result, so a failed request is retried on the
							// next open.
							isFirstLoadPassagers = false;
						}
						// Sent even after a failed request; with an empty pool MyHandler then
						// opens the editor.
						handler.sendEmptyMessage(msg_passger);
					} else {
						if(passagers.size() <= choosedPassagers.size()){
							handler.sendEmptyMessage(msg_passger);
						} else {
							handler.sendEmptyMessage(msg_passger);
						}
					}
				} else {
					handler.sendEmptyMessage(msg_passger);
				}
			}
		   });
		   passagerThread.start();
	}
	
	
	
	
	
	
	public void chooseGoOutPlace(View view){
	   // The dialog appears at once with an empty wheel; placeThread fills it through MyHandler.
	   final View outerView = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
	   placeWV = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
	   placeWV.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
		@Override
		public void onSelected(int selectedIndex, String item) {
			chooseGoOutPlace = item;
		}
	   });
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setIcon(R.drawable.radio);
	   builder.setTitle("请选择上车地点");
	   builder.setView(outerView);
	   builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			TextView tx = (TextView)findViewById(R.id.tourism_goout_place);
			// MyHandler presets chooseGoOutPlace to the first place, so confirming without
			// scrolling picks that place; with no places the field keeps its text.
			if(!chooseGoOutPlace.equals("")){
				tx.setText(chooseGoOutPlace);
			}
		}
	   });
	   builder.show();
		   
	   Thread placeThread = new Thread(new Runnable() {
		@Override
		public void run() {
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", tourism_id);
			JSONArray array =  HttpRequestUtils.httpPostForJSONArrayResult(TourismActivity.url_abroad_place_data,
					JSONObject.fromObject(param), false);
			// The list is rebuilt on each open; place2IDMap keeps older entries and overwrites ids
			// for names seen again.
			goOutPlaceLst.clear();
			if(array != null){
				for (Object object : array) {
					JSONObject value = JSONObject.fromObject(object);
					goOutPlaceLst.add(value.getString("placeName"));
					place2IDMap.put(value.getString("placeName"), 
							String.valueOf(value.get("id")));
				}
			}
			handler.sendEmptyMessage(msg_place);
		}
	  });
	   placeThread.start();
	}
	
	public void chooseGoOutDate(View view){
	   final View outerView = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
	   dateWV = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
	   dateWV.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
		@Override
		public void onSelected(int selectedIndex, String item) {
			chooseGoOutDate = item;
		}
	   });
	   AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   builder.setIcon(R.drawable.radio);
	   builder.setTitle("请选择出行时间").setView(outerView);
	   builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			TextView tx = (TextView)findViewById(R.id.tourism_goout_date);
			if(!chooseGoOutDate.equals("")){
				// The field shows the label up to its last space, without the " (N张)" seat suffix.
				tx.setText(chooseGoOutDate.substring(0,chooseGoOutDate.
						lastIndexOf(" ")));
			} else {
				Toast.makeText(TourismBuyTicketActivity.this, "请选择出发时间", 40).show();
			}
		}
	   });
	   builder.show();
	   Thread dateThread = new Thread(new Runnable() {
		@Override
		public void run() {
			Map<String, String> param = new HashMap<String, String>();
			param.put("id", tourism_id);
			JSONArray array =  HttpRequestUtils.httpPostForJSONArrayResult(TourismActivity.url_go_out_data,
					JSONObject.fromObject(param), false);
			goOutDateLst.clear();
			if(array != null){
				for (Object object : array) {
					JSONObject value = JSONObject.fromObject(object);
					// The label is goOutDate up to its last ':', then the weekday and the seat
					// count: "A B:C", "W" and 5 seats give "A B W (5张)".
					String item = String.valueOf(value.get("goOutDate")).substring(0,
							String.valueOf(value.get("goOutDate")).lastIndexOf(":")) + " "
							+ value.get("weekDay").toString() + " ("
							+ value.get("seatNumber").toString() + "张)";
					goOutDateLst.add(item);
					// Keyed by the full label, which getDateIDIgnoreTicketNum matches again
					// without the suffix.
					date2IDMap.put(item, String.valueOf(value.get("id")));
				}
			}
			handler.sendEmptyMessage(msg_date);
		}
	  });
	   dateThread.start();
	}
	

	
	/**
	 * A long press asks for confirmation, then removes the row's passenger from the chosen list.
	 */
	private final class ListViewLongClickListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view,
				int position, long id) {
			new AlertDialog.Builder(TourismBuyTicketActivity.this)
			.setTitle("删除提示")
			.setMessage("您确定删除吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The passenger is found by the name and card shown in the pressed row.
					TextView  name_textView = (TextView)view.findViewById(R.id.passage_name);
					TextView  card_textView = (TextView)view.findViewById(R.id.passage_card);
					String name = name_textView.getText().toString();
					String card = card_textView.getText().toString();
					// Only the first matching entry is removed; it returns to the pool, the count
					// drops by one, and break ends the loop right after the removal.
					for (Map<String, String> map : choosedPassagers) {
						if(map.get("name").equals(name) && map.get("card").equals(card)){
							goOutNum--;
							TextView text = (TextView)findViewById(R.id.goout_num);
							text.setText(goOutNum + "");
							passagers.add(name + "--" + card);
							choosedPassagers.remove(map);
							break;
						}
					}
					initListView();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
			return true;
		}
		
	}
	
	/**
	 * A tap opens the editor in "edit" mode with the row's name, card and server id; the result
	 * goes to the edit branch of onActivityResult.
	 */
	private final class ListViewOnClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent itent = new Intent(TourismBuyTicketActivity.this, TourismPassagersActivity.class);
			TextView  name_view = (TextView)view.findViewById(R.id.passage_name);
			TextView  card_view = (TextView)view.findViewById(R.id.passage_card);
			String name = name_view.getText().toString();
			String card = card_view.getText().toString();
			itent.putExtra("name", name);
			itent.putExtra("card", card);
			itent.putExtra("id", passager2IDMap.get(name + "--" + card));
			itent.putExtra("type", "edit");
			startActivityForResult(itent, 0);
		}
		
	}
	
	
	
	/**
	 * Handles the codes posted by the worker threads; each branch uses the wheel or dialog that
	 * its picker method created before starting its thread.
	 */
	class MyHandler extends Handler{
		
		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == msg_place){
				placeWV.setItems(goOutPlaceLst);
				// Selects the first item and presets the choice to it, so confirming without
				// scrolling keeps it.
				placeWV.setSeletion(0);
				if(!goOutPlaceLst.isEmpty()){
					chooseGoOutPlace = goOutPlaceLst.get(0);
				}
			}
			 if(msg.what == msg_date){
				dateWV.setItems(goOutDateLst);
				dateWV.setSeletion(0);
				if(!goOutDateLst.isEmpty()){
					chooseGoOutDate = goOutDateLst.get(0);
				}
			 }
			 if(msg.what == msg_passger){
				// With no unchosen passengers left, the editor opens instead of the picker dialog.
				if(passagers.isEmpty()){
					Intent itent = new Intent(TourismBuyTicketActivity.this, TourismPassagersActivity.class);
					itent.putExtra("type", "save");
					startActivityForResult(itent, 0);
				} else {
					passageWV.setItems(passagers);
					passageWV.setSeletion(0);
					if(!passagers.isEmpty()){
						oneChoose = passagers.get(0);
					}
					passagersAlert.show();
				}		
			 }
			 if(msg.what == can_submit){
				Intent itent = new Intent(TourismBuyTicketActivity.this, PaymentActivity.class);
				// The whole order map goes to payment as the "param" extra; the cast works because
				// the map is a HashMap.
				itent.putExtra("param", (Serializable)msg.obj);
				startActivity(itent);
			 }
			 if(msg.what == can_not_submit){
				 // Only can_not_submit messages carry a "msg" entry, and it is shown as a toast.
				 Map<String, Object> message = (Map<String, Object>) msg.obj;
				 Toast.makeText(getBaseContext(),  
						 message.get("msg").toString(), 40).show();
			 }
		}
	}
	
}
