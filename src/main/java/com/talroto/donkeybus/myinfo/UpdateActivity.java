/*
 * Reads device, network and SIM details from TelephonyManager when the screen is created and
 * writes them as one multi-line string to the log at error level under the tag "error". No content
 * view is set, so the log entry is the screen's only effect.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class UpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These getters need phone-state permission; without it, or on a recent platform, some of
        // them throw SecurityException, and then what was read before it is logged with its message.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
//        获取手机的DeviceId
        String Info = "\nDeviceId(IMEI) = ";
        // Each value is appended in order as a labelled line starting with a newline, for example
        // "\nSimState = " followed by the state number.
        try {
            Info += tm.getDeviceId();
            Info += "\nDeviceSoftwareVersion = " + tm.getDeviceSoftwareVersion();
            Info += "\nLine1Number = " + tm.getLine1Number();
            Info += "\nNetworkCountryIso = " + tm.getNetworkCountryIso();
            Info += "\nNetworkOperator = " + tm.getNetworkOperator();
            Info += "\nNetworkOperatorName = " + tm.getNetworkOperatorName();
            Info += "\nNetworkType = " + tm.getNetworkType();
//        获取手机的类型PhoneType
            Info += "\nPhoneType = " + tm.getPhoneType();
            Info += "\nSimCountryIso = " + tm.getSimCountryIso();
//        获取运营商的名称
            Info += "\nSimOperator = " + tm.getSimOperator();
            Info += "\nSimOperatorName = " + tm.getSimOperatorName();
            Info += "\nSimSerialNumber = " + tm.getSimSerialNumber();
            Info += "\nSimState = " + tm.getSimState();
//        获取手机的IMSI码
            Info += "\nSubscriberId(IMSI) = " + tm.getSubscriberId();
            Info += "\nVoiceMailNumber = " + tm.getVoiceMailNumber();
        } catch (SecurityException e) {
            Info += "\n" + e.getMessage();
        }
        // The log call is the same whether or not a read failed; the text shows which case
        // occurred.
        Log.e("error",Info);
        
    }
}
