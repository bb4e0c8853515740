/*
 * Shows tourism entries as rows with a remote image, title, name, price and id, loading images
 * through the Universal Image Loader singleton. Each constructor call first configures that
 * singleton with memory and disk caching. getView then rebinds every field of a new or recycled
 * row and asks the loader to display the row's url in its ImageView. Every value is turned to text
 * with toString, so each map needs url, title, name, price and id.
 */
package com.talroto.donkeybus.adapter;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.talroto.donkeybus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 旅游主界面中显示旅游图片所需要的适配器
 */
public class TourismMainAdapter extends BaseAdapter {

	/**
	 * The same singleton that initImageLoader configures, so displayImage uses that configuration.
	 */
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();// 适配器中需要显示的数据
	private final Context context;// 上下文对象
	private final LayoutInflater layoutInflater;// 用来进行布局文件的加载

	public TourismMainAdapter(Context context, List<Map<String, Object>> data) {
		initImageLoader(context);
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
	}

	public static void initImageLoader(Context context) {

		// Loads wait 1000 ms, are cached in memory and on disk, and are downsampled by powers of
		// two; resetViewBeforeLoading(false) keeps a recycled row's old picture until the new one
		// arrives. new Handler() binds to the calling thread's Looper, so this must run on a
		// thread that has one.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
				.delayBeforeLoading(1000).cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.displayer(new SimpleBitmapDisplayer()).handler(new Handler()).build();
		// Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2). The memory cache is capped
		// at 2,097,152 bytes. The disk cache holds 52,428,800 bytes under donkeyBus/imgCache with
		// MD5 file names. LIFO order serves the newest requests first, so rows just scrolled into
		// view load before older ones.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))// 2 Mb
				.memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024)// 50 Mb
				.discCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCache(new TotalSizeLimitedDiscCache(new File(Environment.getExternalStorageDirectory()
						+ "/donkeyBus/imgCache"), new Md5FileNameGenerator(), 50 * 1024 * 1024))
				.defaultDisplayImageOptions(defaultOptions).writeDebugLogs().build();
		ImageLoader.getInstance().init(config);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CurrentView currentView;
		if (convertView == null) {
			currentView = new CurrentView();
			convertView = layoutInflater.inflate(R.layout.tourism_item, null);
			currentView.img = (ImageView) convertView.findViewById(R.id.img);
			currentView.title = (TextView) convertView.findViewById(R.id.title);
			currentView.introduce = (TextView) convertView.findViewById(R.id.introduce);
			currentView.money = (TextView) convertView.findViewById(R.id.money);
			currentView.tourism_id = (TextView) convertView.findViewById(R.id.tourism_id);
			convertView.setTag(currentView);
		} else {
			currentView = (CurrentView) convertView.getTag();
		}
		// The image arrives asynchronously after the delay, so the row's text shows before its
		// picture.
		imageLoader.displayImage(data.get(position).get("url").toString(), currentView.img);
		currentView.title.setText(data.get(position).get("title").toString());
		currentView.introduce.setText(data.get(position).get("name").toString());
		currentView.money.setText(data.get(position).get("price").toString());
		currentView.tourism_id.setText(data.get(position).get("id").toString());
		return convertView;
	}

	public class CurrentView {
		public ImageView img;
		public TextView title;
		public TextView introduce;
		public TextView money;
		public TextView tourism_id;
	}

}
