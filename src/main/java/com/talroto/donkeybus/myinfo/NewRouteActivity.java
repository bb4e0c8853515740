/*
 * Collects a route, meaning a start place with longitude and latitude fields, a destination with
 * the same two fields, and a departure time, and posts it to the server. Tapping either place
 * field opens MapFindLocation for a result, and onActivityResult writes the returned name and
 * coordinates into the start or destination fields according to positionType. The swap icon
 * exchanges the two places. The submit button runs the annotation validator: on failure it shows a
 * toast, and on success a worker thread posts the fields and messages MyHandler, which returns
 * RESULT_OK and closes the screen.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.DateTimePickDialogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class NewRouteActivity extends Activity implements Validator.ValidationListener{
    /**
     * onValidationFailed receives a single view and rule, so one message is shown at a time; these
     * order numbers decide which empty field is reported first.
     */
    @Required(order = 1, message = "请输入出发地信息")
    private EditText      startLocation;
    /**
     * The X fields hold longitude and the Y fields latitude: they are sent to the picker as
     * locationLng/locationLat and are filled from positionLng/positionLat.
     */
    private EditText      startLocaionDetailX;
    private EditText      startLocaionDetailY;
    @Required(order = 2, message = "请输入目的地信息")
    private EditText      destination;
    private EditText      destinationDetailX;
    private EditText      destinationDetailY;
    private ImageView     changeImage;
    private LinearLayout  chooseTimeLayout;
    
    /**
     * Only the date-time dialog fills this text, so validation fails until a time has been picked.
     */
    @Required(order = 3, message = "请输入出发时间")
    private TextView      chooseTimeText;
    private Button        newRouteBtn;
    
    private Validator     validator;
    /**
     * Created in onCreate on the main thread, so handleMessage runs there and can finish the
     * activity.
     */
    private Handler       handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarUtil.setSubPageActionBarLayout(getResources().getString(R.string.newroute), getActionBar(), this);
        this.setContentView(R.layout.myinfo_newroute);
        validator = new Validator(this);
        validator.setValidationListener(this);
        handler = new MyHandler();
        startLocation = (EditText) this.findViewById(R.id.startLocation_newroute);
        startLocaionDetailX = (EditText) this.findViewById(R.id.startLocaionDetailX_newroute);
        startLocaionDetailY = (EditText) this.findViewById(R.id.startLocaionDetailY_newroute);
        destination = (EditText) this.findViewById(R.id.destination_newroute);
        destinationDetailX = (EditText) this.findViewById(R.id.destinationDetailX_newroute);
        destinationDetailY = (EditText) this.findViewById(R.id.destinationDetailY_newroute);
        Drawable drawableShang = getResources().getDrawable(R.drawable.shang);
        // setCompoundDrawables draws nothing unless bounds are set; these bounds give a 55 by 78
        // pixel icon placed 5 pixels in and 2 pixels down.
        drawableShang.setBounds(5, 2, 60, 80);
        startLocation.setCompoundDrawables(drawableShang, null, null, null);
        Drawable drawableXia = getResources().getDrawable(R.drawable.xia);
        drawableXia.setBounds(5, 2, 60, 80);
        destination.setCompoundDrawables(drawableXia, null, null, null);
        changeImage = (ImageView) this.findViewById(R.id.changeLocation_newroute);
        chooseTimeLayout = (LinearLayout) this.findViewById(R.id.newroute_choosetime_layout);
        chooseTimeText = (TextView) this.findViewById(R.id.newroute_choosetime_text);
        newRouteBtn = (Button) this.findViewById(R.id.newroute_btn);
        bindEventListener();
        // Runs after all views are found, so the search values from the intent replace the empty
        // fields.
        initData();
    }
    
    
    private void initData() {
        Bundle bundle = this.getIntent().getExtras();
        // An intent without extras gives a null bundle, and any other launch leaves every field
        // empty.
        if(bundle != null && bundle.containsKey("isFromSearch") && bundle.getBoolean("isFromSearch")){
            startLocation.setText(bundle.getString("startLocationStr"));
            startLocaionDetailX.setText(bundle.getString("startLocaionDetailXStr"));
            startLocaionDetailY.setText(bundle.getString("startLocaionDetailYStr"));
            destination.setText(bundle.getString("destinationStr"));
            destinationDetailX.setText(bundle.getString("destinationDetailXStr"));
            destinationDetailY.setText(bundle.getString("destinationDetailYStr"));
        }
    }


    private void bindEventListener() {
        startLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRouteActivity.this,MapFindLocation.class);
                Bundle bundle = new Bundle();
                // Type 1 marks the start. setPositionResultInfo reads positionType from the result
                // to pick which fields to fill, and the current coordinates, which are empty
                // strings if none are set, go to the picker.
                bundle.putInt("positionType", 1);
                bundle.putString("locationLng", startLocaionDetailX.getText().toString());
                bundle.putString("locationLat", startLocaionDetailY.getText().toString());
                intent.putExtras(bundle);
                // Both place fields use the same request code, so only positionType tells the two
                // results apart.
                startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
            }
        });
        
        destination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewRouteActivity.this,MapFindLocation.class);
                Bundle bundle = new Bundle();
                bundle.putInt("positionType", 2);
                bundle.putString("locationLng", destinationDetailX.getText().toString());
                bundle.putString("locationLat", destinationDetailY.getText().toString());
                intent.putExtras(bundle);
                startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
            }
        });
        
        changeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All six values are read before any field is written; otherwise the second group
                // of setText calls would copy values that were already overwritten.
                String startLocationStr = startLocation.getText().toString();
                String startLocaionDetailXStr = startLocaionDetailX.getText().toString();
                String startLocaionDetailYStr = startLocaionDetailY.getText().toString();
                String destinationStr = destination.getText().toString();
                String destinationDetailXStr = destinationDetailX.getText().toString();
                String destinationDetailYStr = destinationDetailY.getText().toString();
                startLocation.setText(destinationStr);
                startLocaionDetailX.setText(destinationDetailXStr);
                startLocaionDetailY.setText(destinationDetailYStr);
                destination.setText(startLocationStr);
                destinationDetailX.setText(startLocaionDetailXStr);
                destinationDetailY.setText(startLocaionDetailYStr);
            }
        });
        
        chooseTimeLayout.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
                // The dialog opens at the current moment in this pattern: year, month and day,
                // then hour and minute on a 24-hour clock.
                SimpleDateFormat   sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
                String initEndDateTime = sdf.format(new Date());
                DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(NewRouteActivity.this, initEndDateTime);  
                // The dialog is given chooseTimeText as the view that receives the chosen time.
                dateTimePicKDialog.dateTimePicKDialog(chooseTimeText).show();  
            }  
        });
        
        newRouteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls back onValidationFailed or onValidationSucceeded; nothing is sent from
                // here.
                validator.validate();
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if(requestCode == CommonConstents.REQUESTCODE_MAPFINDLOCATION){
            setPositionResultInfo(resultCode, data);
        }
    }
    
    private void setPositionResultInfo(int resultCode, Intent data){
        // A cancelled or other result leaves the fields as they were, and positionType values
        // other than 1 and 2 change nothing.
        if(resultCode == Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            int fromType = bundle.getInt("positionType");
            if(fromType == 1){
                String stratName = bundle.getString("positionName");
                String startLng = bundle.getString("positionLng");
                String startLat = bundle.getString("positionLat");
                startLocation.setText(stratName);
                startLocaionDetailX.setText(startLng);
                startLocaionDetailY.setText(startLat);
            }else if(fromType == 2){
                String endName = bundle.getString("positionName");
                String endLng = bundle.getString("positionLng");
                String endLat = bundle.getString("positionLat");
                destination.setText(endName);
                destinationDetailX.setText(endLng);
                destinationDetailY.setText(endLat);
            }
        }
    }
    
    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // The message is the one given in the failed field's Required annotation.
        String message = failedRule.getFailureMessage();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onValidationSucceeded() {
        // The post runs on a new thread, and the result is brought back to the main thread through
        // the handler.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = LoginUtil.getLoginData(NewRouteActivity.this);
                // Without login data the login screen is open: nothing is posted.
                if(sp == null){
                    return;
                }
                Map<String, String> param = new HashMap<String, String>();
                // If no userId is stored, an empty string is sent.
                param.put("userId", sp.getString("userId", ""));
                param.put("startName", startLocation.getText().toString());
                param.put("startLng", startLocaionDetailX.getText().toString());
                param.put("startLat", startLocaionDetailY.getText().toString());
                param.put("endName", destination.getText().toString());
                param.put("endLng", destinationDetailX.getText().toString());
                param.put("endLat", destinationDetailY.getText().toString());
                param.put("startTime", chooseTimeText.getText().toString());
                // The return value is not read, so message 0 follows whenever this call returns
                // normally; if it throws, the thread ends and the screen stays open.
                HttpRequestUtils.httpPostForJSONObjectResult(getResources().getString(R.string.baseurlWithoutApp)+"/appUserRoute/recordUserRoute", JSONObject.fromObject(param), true);
                handler.sendEmptyMessage(0);
            }
        });
        thread.start();
    }
    
    private class MyHandler extends Handler{

        public MyHandler() {}

        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is handled; other codes do nothing.
            switch (msg.what) {
                case 0:
                    // Lets the activity that started this one for a result see that the route was
                    // submitted.
                    NewRouteActivity.this.setResult(Activity.RESULT_OK);
                    NewRouteActivity.this.finish();
                    break;
            }
        }
    }
}
