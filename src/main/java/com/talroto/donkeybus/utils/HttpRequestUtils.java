/*
 * Sends form-encoded POSTs or plain GETs with Apache HttpClient and turns 200 responses into JSON
 * objects, arrays, strings or status codes. Every method builds its own DefaultHttpClient with a
 * 5000 ms connect timeout, so nothing is shared between calls. The POST variants flatten the given
 * JSONObject into UTF-8 form fields, one per key. On failure they log under the tag xlbs and
 * return null, or -1 for the status-code variant. Each call blocks until the response arrives.
 */
package com.talroto.donkeybus.utils;

import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * 
 * http请求工具类
 * 
 */
public class HttpRequestUtils {

	/**
	 * Returned by httpPostWithNoResultData when the request cannot be sent or read.
	 */
	private final static int ERRORCODE = -1;

	/**
	 * 发起请求获取相应json数据，不包含文件上传
	 * 
	 * @param url
	 * @param jsonParam
	 * @return
	 */
	public static JSONObject httpPost(String url, JSONObject jsonParam) {
		// Same as the JSON-object variant, with the body always parsed.
		return httpPostForJSONObjectResult(url, jsonParam, false);
	}

	/**
	 * 发起请求获取相应json数据，不包含文件上传
	 * 
	 * @param url
	 * @param jsonParam
	 * @return
	 */
	public static JSONObject httpPostForJSONObjectResult(String url,
			JSONObject jsonParam, boolean noNeedResponse) { // post请求提交
		JSONObject jsonResult = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		HttpPost method = new HttpPost(url);

		try {
			if (null != jsonParam) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Each key becomes one form field with its value as a string, e.g. {busPlateNo: X}
				// is sent as busPlateNo=X; a null jsonParam sends a POST with no body.
				for (Object key : jsonParam.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(
							String.valueOf(key), jsonParam.getString(String.valueOf(key)));
					params.add(p);
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				method.setEntity(entity);
			}

			HttpResponse result = httpClient.execute(method);
			// Decoded only to make the logged URL readable.
			url = URLDecoder.decode(url, "UTF-8");
			/** 请求发送成功，并得到响应 **/
			if (result.getStatusLine().getStatusCode() == 200) {
				String resultStr = null;
				try {
					/** 读取服务器返回过来的json字符串数据 **/
					resultStr = EntityUtils.toString(result.getEntity());
					// With noNeedResponse the body is still read, but null is returned, the same
					// value a failure gives.
					if (noNeedResponse) {
						return null;
					} else {
						// A body without ':' cannot be a JSON object with members, so it is
						// wrapped, e.g. the body ok becomes {"result":"ok"}.
						if(resultStr.indexOf(":") != -1) {
							jsonResult = JSONObject.fromObject(resultStr);
						} else {
							jsonResult = new JSONObject();
							jsonResult.put("result", resultStr);
						}
					}
				} catch (Exception e) {
					// Parse errors land here and leave jsonResult null.
					Log.e("xlbs", "post请求提交失败:" + url, e);
				}
			}
		} catch (IOException e) {
			Log.e("xlbs", "post请求提交失败:" + url, e);
		}
		return jsonResult;
	}

	/**
	 * 发起请求获取相应字符串数据，不包含文件上传
	 * 
	 * @param url
	 * @param jsonParam
	 * @return
	 */
	public static String httpPostForStringResult(String url,
			JSONObject jsonParam, boolean noNeedResponse) { // post请求提交
		String jsonResult = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		HttpPost method = new HttpPost(url);

		try {
			if (null != jsonParam) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Object key : jsonParam.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(
							String.valueOf(key), jsonParam.getString(String.valueOf(key)));
					params.add(p);
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				method.setEntity(entity);
			}

			HttpResponse result = httpClient.execute(method);
			url = URLDecoder.decode(url, "UTF-8");
			/** 请求发送成功，并得到响应 **/
			if (result.getStatusLine().getStatusCode() == 200) {
				String resultStr = null;
				try {
					/** 读取服务器返回过来的json字符串数据 **/
					resultStr = EntityUtils.toString(result.getEntity());
					if (noNeedResponse) {
						return null;
					} else {
						// The body is returned verbatim, with no JSON check.
						jsonResult = resultStr;
					}
				} catch (Exception e) {
					Log.e("xlbs", "post请求提交失败:" + url, e);
				}
			}
		} catch (IOException e) {
			Log.e("xlbs", "post请求提交失败:" + url, e);
		}
		return jsonResult;
	}

	/**
	 * 发起请求获取相应code数据，不包含文件上传
	 * 
	 * @param url
	 * @param jsonParam
	 * @return
	 */
	public static int httpPostWithNoResultData(String url, JSONObject jsonParam) { // post请求提交
		int resultCode = ERRORCODE;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		HttpPost method = new HttpPost(url);

		try {
			if (null != jsonParam) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Object key : jsonParam.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(
							String.valueOf(key), jsonParam.getString(String.valueOf(key)));
					params.add(p);
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				method.setEntity(entity);
			}

			HttpResponse result = httpClient.execute(method);
			url = URLDecoder.decode(url, "UTF-8");
			/** 请求发送成功，并得到响应 **/
			resultCode = result.getStatusLine().getStatusCode();
		} catch (IOException e) {
			Log.e("xlbs", "post请求提交失败:" + url, e);
		}
		return resultCode;
	}

	/**
	 * 发起请求获取相应json数组数据，不包含文件上传
	 * 
	 * @param url
	 * @param jsonParam
	 * @return
	 */
	public static JSONArray httpPostForJSONArrayResult(String url,
			JSONObject jsonParam, boolean noNeedResponse) { // post请求提交
		JSONArray jsonResult = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// 请求超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
		HttpPost method = new HttpPost(url);

		try {
			if (null != jsonParam) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				for (Object key : jsonParam.keySet()) {
					BasicNameValuePair p = new BasicNameValuePair(
							String.valueOf(key), jsonParam.getString(String.valueOf(key)));
					params.add(p);
				}
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				method.setEntity(entity);
			}

			HttpResponse result = httpClient.execute(method);
			url = URLDecoder.decode(url, "UTF-8");
			/** 请求发送成功，并得到响应 **/
			if (result.getStatusLine().getStatusCode() == 200) {
				String resultStr = null;
				try {
					/** 读取服务器返回过来的json字符串数据 **/
					resultStr = EntityUtils.toString(result.getEntity());
					if (noNeedResponse) {
						return null;
					} else {
						// The body must be a JSON array; otherwise the exception is logged below
						// and null is returned.
						jsonResult = JSONArray.fromObject(resultStr);
					}
				} catch (Exception e) {
					Log.e("xlbs", "post请求提交失败:" + url, e);
				}
			}
		} catch (IOException e) {
			Log.e("xlbs", "post请求提交失败:" + url, e);
		}
		return jsonResult;
	}

	/**
	 * 发起get请求
	 * 
	 * @param url
	 *            请求地址，利如: http://www.baidu.com
	 * 
	 * @return 服务器返回的json数据
	 */
	public static JSONObject httpGet(String url) {
		JSONObject jsonResult = null;
		// 定义HttpClient
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			// 请求超时
			client.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);
			// 实例化HTTP方法
			HttpGet request = new HttpGet(url);
			// 生成一个Http客户端对象并发出请求
			HttpResponse response = client.execute(request);
			// 判断请求，如果成功
			if (response.getStatusLine().getStatusCode() == 200) {

				// 获得返回的字符串
				String strResult = EntityUtils.toString(response.getEntity());
				// Parsed with no fallback for non-JSON text, unlike the POST object variant;
				// non-200 responses and IOExceptions are logged and give null.
				jsonResult = JSONObject.fromObject(strResult);
				URLDecoder.decode(url, "UTF-8");
			} else {
				Log.e("xlbs", "get请求提交失败:" + url);
			}
		} catch (IOException e) {
			Log.e("xlbs", "get请求提交失败:" + url);
		}
		return jsonResult;
	}

}
