package com.talroto.donkeybus.listener;

/**
 * Data travels as Object, so each implementation must cast it back to the type it produced itself.
 */
public interface RefreshListener{
	
	/**
	 * 数据刷新开始前回调的方法,可以在此接口方法中进行所需数据的封装。
	 * 返回所需刷新的数据对象，此数据对象会直接传递给下面的接口方法  refreshed
	 * @return 
	 */
	public Object refreshing();

	/**
	 * 数据加载结束后的回掉方法
	 * @param data
	 */
	public void loadRefreshed(Object data);
	
	/**
	 * 数据加载更多后的回掉方法
	 * @return
	 */
	public Object loadMore();
	
	/**
	 * 下拉刷新触发后，数据加在完毕后的回掉函数，在此方法中可以进行界面数据填充。
	 * @param data
	 */
	public void refreshed(Object data);
	
	
}
