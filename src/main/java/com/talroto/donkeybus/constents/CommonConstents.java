package com.talroto.donkeybus.constents;

/**
 * 一些常量的抽取
 *
 */
public interface CommonConstents {

	/**说明： == 1 表示返回到我的订单界面，则会把上次的订单状态都置为  已取消 状态
	 *		 == 2 表示返回到我的订单界面，则会把上次的订单状态都置为  已支付 状态
	 */
	public final static int ORDER_REFRESHSTATETYPE_CANCELED = 1 ;
	public final static int ORDER_REFRESHSTATETYPE_PAIED = 2 ;
	/*
	 * These two refresh types are plain ints; anything else means neither state. The request codes
	 * below repeat 1 to 4 in two groups, so a code is only unique inside the activity that both
	 * sends and receives it.
	 */
	
	/** 在地图选择页面，进行位置选择的RequestCOde  */
	public final static int REQUESTCODE_MAPFINDLOCATION = 1 ;
	
	/** 根据输入框开始搜索地点的时候,进行子Activity切换的RequestCode  */
	public final static int REQUESTCODE_SEARCHBYINPUT = 2;
	
	/** 发起新订单时，从界面跳转去界面是的requestCode  */
	public final static int REQUESTCODE_NEWROUTE = 3;
	
	/** 跳转到登陆界面时的RequestCode  */
	public final static int REQUESTCODE_LOGIN = 4 ;
	
	/** 根据手机号码注册或公式密码时的RequestCode  */
	public final static int REQUESTCODE_REGISTER_FORGETPASSWORD = 5 ;
	
	/** 我的 --》 优惠券 RequestCode  */
	public final static int REQUESTCODE_MYCOUPONS = 6;
	
	/** 从 我的  订单列表界面，跳转到班车订单详情界面，返回时刷新界面的 RequestCode  */
	public final static int REQUESTCODE_MYORDERLIST_TO_SHUTTLEORDERDETAIL = 1 ;
	
	/** 从 我的  订单列表界面，跳转到拼车订单详情界面，返回时刷新界面的 RequestCode  */
	public final static int REQUESTCODE_MYORDERLIST_TO_TOGETHERORDERDETAIL = 2 ;
	
	/** 从 我的  订单列表界面，跳转到旅游订单详情界面，返回时刷新界面的 RequestCode  */
	public final static int REQUESTCODE_MYORDERLIST_TO_TOURISMORDERDETAIL = 3 ;
	
	/** 从 我的  订单列表界面，跳转到包车订单详情界面，返回时刷新界面的 RequestCode  */
	public final static int REQUESTCODE_MYORDERLIST_TO_CHARTEREDORDERDETAIL = 4 ;
	
	/** 保存登陆用户信息的key值  */
	public final static String LOGIN_USERINFO="userInfo";
	/** 保存登陆用户 用户手机号的key值  */
	public final static String LOGIN_USERPHONE="userPhone";
	/** 保存登陆用户 用户ID的key值  */
	public final static String LOGIN_USERID="userId";
	
}
