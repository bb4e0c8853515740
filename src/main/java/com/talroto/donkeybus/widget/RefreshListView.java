/*
 * A ListView with a pull-down header that triggers a refresh and a pull-up footer that triggers
 * loading more. Touch events and scroll callbacks move one shared state field: onScroll advances
 * ENTER to OVER and MONITORING to CONFIRM, and ACTION_UP starts the header rebound or the load.
 * Worker threads sleep, loop or call the RefreshListener, then post codes to mHandler, which
 * changes padding, texts and visibility and hands results back through the listener. refreshObject
 * and loadObject carry results from a worker thread to the handler. setSelection(1) keeps the
 * header scrolled out of sight until it is pulled.
 */
package com.talroto.donkeybus.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.listener.RefreshListener;

import java.util.List;

@SuppressLint("HandlerLeak")
public class RefreshListView extends ListView implements
		android.widget.AbsListView.OnScrollListener {

	private static final int NONE_PULL_REFRESH = 0; // 默认状态

	private static final int ENTER_PULL_REFRESH = 1; // 即将显示"松开更新"

	private static final int OVER_PULL_REFRESH = 2; // 已显示"松开更新"

	private static final int EXIT_PULL_REFRESH = 3; // 松开刷新状态

	private static final int PULLUP_REFRESH_MONITORING = 4; // 向上拉，即将显示"正在加载"

	private static final int PULLUP_REFRESH_CONFIRM = 5; // 真正加载，正在加载

	/**
	 * Holds one of the six state constants above; the header and the footer logic share this
	 * single field.
	 */
	private int mPullRefreshState = NONE_PULL_REFRESH;

	/**
	 * Codes for mHandler's what field; the seven REFRESH_* and LOADING_* values are all distinct
	 * (0 to 6).
	 */
	private static final int REFRESH_BACKING = 0; // 头部回弹中

	private static final int REFRESH_BACED = 1; // 重新刷新

	private static final int REFRESH_CANCEL = 4; // 移动回归默认

	private static final int REFRESH_RETURN = 2; // 数据回归高度

	private static final int REFRESH_DONE = 3; // 刷新完成

	private static final int FOOTER_DEFAULT_HEIGHT = 200; // 加载更多模块默认高度

	private static final int LOADING_START = 5; // 开始加载更多

	private static final int LOADING_DONE = 6; // 加载更多完成

	private float fingerDownY; // 手指按下的Y轴坐标

	private float fingerMoveY; // 手指移动的Y轴坐标

	private int currentScrollState; // 当前ListView状态

	private int headerHeight; // headerHeight为headerLinearLayout的实际height

	/**
	 * Sampled in onScroll while isFirstIn is set; onTouchEvent uses both values to size the footer
	 * once.
	 */
	private int firstFootTop;

	private int listViewHeight;

	/**
	 * A loaded List with at most this many items ends loading; the default 0 means only an empty
	 * list does.
	 */
	private int minNumOfItems;

	private LinearLayout headerLinearLayout = null;

	/**
	 * Once true, the header cases in the handler and the header branch of onScroll do nothing.
	 */
	private boolean isHeaderRemoved = false;

	private LinearLayout footerLinearLayout = null;

	private TextView headerTextView = null;

	private ImageView headerPullDownImageView = null;

	private ImageView headerReleaseDownImageView = null;

	private ProgressBar headerProgressBar = null;

	private TextView footerTextView = null;

	private ProgressBar footerProgressBar = null;

	/**
	 * Written on a worker thread and read by the handler after the matching DONE message.
	 */
	private Object refreshObject = null;

	private Object loadObject = null;

	private RefreshListener refreshListener = null;

	private boolean isFirstIn = true;

	/**
	 * Once true, onScroll stops watching the footer for load-more.
	 */
	private boolean isNoMore = false;

	private boolean isLoading = false; // 正在加载更多

	public RefreshListView(Context context) {
		this(context, null);
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHeadAndFoot(context);
	}

	public void setOnRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setMinNumOfItems(int minNumOfItems) {
		this.minNumOfItems = minNumOfItems;
	}

	@SuppressLint("InflateParams")
	private void initHeadAndFoot(Context context) {

		// The header is inflated without a parent; addHeaderView attaches it, so the findViewById
		// calls on this list can then reach its children.
		headerLinearLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.refresh_list_header, null);
		this.addHeaderView(headerLinearLayout);

		headerTextView = (TextView) this
				.findViewById(R.id.refresh_list_header_text);
		headerPullDownImageView = (ImageView) this
				.findViewById(R.id.refresh_list_header_pull_down);
		headerReleaseDownImageView = (ImageView) this
				.findViewById(R.id.refresh_list_header_release_up);
		headerProgressBar = (ProgressBar) this
				.findViewById(R.id.refresh_list_header_progressbar);

		footerLinearLayout = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.refresh_list_footer, null);
		// Passing false makes the footer row non-selectable.
		this.addFooterView(footerLinearLayout, null, false);
		footerProgressBar = (ProgressBar) this
				.findViewById(R.id.refresh_list_footer_progressbar);
		footerTextView = (TextView) this
				.findViewById(R.id.refresh_list_footer_text);

		// Position 0 is the header, so selecting 1 scrolls it out of view.
		this.setSelection(1);
		this.setOnScrollListener(this);

		// The header has not been laid out yet, so it is measured by hand to give onScroll a
		// height to compare against.
		measureView(headerLinearLayout);
		headerHeight = headerLinearLayout.getMeasuredHeight();

	}

	public void removeHeader() {

		// With the header gone, position 0 is the first real row, so the selection moves to 0.
		RefreshListView.this.removeHeaderView(headerLinearLayout);
		isHeaderRemoved = true;
		RefreshListView.this.setSelection(0);
	}

	public void setFooterLinearLayoutHeight(int height) {

		footerLinearLayout.setLayoutParams(new android.widget.AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, height));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The first touch with rows in the list decides on the footer, not one before the rows arrive.
		if (isFirstIn && getCount() > getHeaderViewsCount() + getFooterViewsCount()) {
			isFirstIn = false;

			// firstFootTop stays 0 unless onScroll saw the footer at a nonzero top. Otherwise the
			// footer stretches to the list bottom, at least 200 px, and loading is marked
			// finished. Example: list height 1200, footer top 700 gives 500; a footer top of 1100
			// gives 100, which is raised to 200.
			if (firstFootTop == 0) {
				footerLinearLayout
						.setLayoutParams(new android.widget.AbsListView.LayoutParams(
								LayoutParams.MATCH_PARENT, FOOTER_DEFAULT_HEIGHT));
			} else {

				int height = listViewHeight - firstFootTop;
				if (height < FOOTER_DEFAULT_HEIGHT) {
					height = FOOTER_DEFAULT_HEIGHT;
				}
				footerLinearLayout
						.setLayoutParams(new android.widget.AbsListView.LayoutParams(
								LayoutParams.MATCH_PARENT, height));
				footerTextView.setText("没有更多了");
				isNoMore = true;
			}
		}

		switch (event.getAction()) {// 获取触摸动作
		case MotionEvent.ACTION_DOWN:
			fingerDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			fingerMoveY = event.getY();
			// 已显示"松开更新"时，header跟随手指下拉
			if (mPullRefreshState == OVER_PULL_REFRESH) {
				// fingerDownY was reset when OVER was reached, so the padding starts at 0 and
				// grows by a third of the finger travel: a 150 px move gives 50 px.
				headerLinearLayout
						.setPadding(
								headerLinearLayout.getPaddingLeft(),
								(int) (((fingerMoveY - fingerDownY) / 3)),
								headerLinearLayout.getPaddingRight(),
								headerLinearLayout.getPaddingBottom());
			}
			break;
		case MotionEvent.ACTION_UP:
			// 当headerLinearLayout要开始回弹时，进入该条件

			if (mPullRefreshState == OVER_PULL_REFRESH
					|| mPullRefreshState == ENTER_PULL_REFRESH) {
				// Each REFRESH_BACKING scales the top padding by 0.9 on the handler thread, and
				// this loop rereads it, e.g. 50, 45, 40, 36 and so on; truncation takes 2 to 1,
				// which ends the loop.
				new Thread() {
					@Override
					public void run() {

						// 每10ms缩小headerLinearLayout的顶部padding，直到不大于1
						while (headerLinearLayout.getPaddingTop() > 1) {
							Message msg = mHandler.obtainMessage();
							msg.what = REFRESH_BACKING;
							mHandler.sendMessage(msg);
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						Message msg = mHandler.obtainMessage();
						if (mPullRefreshState == OVER_PULL_REFRESH) {
							msg.what = REFRESH_BACED;
						} else {
							// A third of the travel since ACTION_DOWN, which startReturnBack uses
							// as its step count.
							msg.arg1 = (int) ((fingerMoveY - fingerDownY) / 3);
							msg.what = REFRESH_RETURN;
						}
						mHandler.sendMessage(msg);
					}
				}.start();
			} else if (mPullRefreshState == PULLUP_REFRESH_CONFIRM) {
				// Releasing after the footer reached CONFIRM starts the load.
				Message msg = mHandler.obtainMessage();
				msg.what = LOADING_START;
				mHandler.sendMessage(msg);
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// These values are refreshed on every scroll until the first touch with rows clears isFirstIn.
		if (isFirstIn) {
			firstFootTop = footerLinearLayout.getTop();
			listViewHeight = view.getHeight();
		}

		/*************** 顶部刷新：更改title滚动标题 ***************/

		if (firstVisibleItem == 0) {
			if (!isHeaderRemoved) {
				if (currentScrollState == SCROLL_STATE_TOUCH_SCROLL) { // 手指按住滑动状态
					// The state is ENTER_PULL_REFRESH while the header is partly shown. It only
					// moves to OVER_PULL_REFRESH from ENTER, once the whole header height is
					// visible.
					// A pull while a refresh runs (EXIT_PULL_REFRESH) leaves the state alone.
					if (mPullRefreshState != EXIT_PULL_REFRESH
							&& headerLinearLayout.getBottom() >= 0
							&& headerLinearLayout.getBottom() < headerHeight) {
						mPullRefreshState = ENTER_PULL_REFRESH;
					} else if (mPullRefreshState == ENTER_PULL_REFRESH
							&& headerLinearLayout.getBottom() >= headerHeight) {
						mPullRefreshState = OVER_PULL_REFRESH;
						// Rebasing here makes the padding in onTouchEvent start from zero at the
						// moment the header is fully shown.
						fingerDownY = fingerMoveY;
						headerTextView.setText("  松开进行更新");
						headerPullDownImageView.setVisibility(View.GONE);
						headerReleaseDownImageView.setVisibility(View.VISIBLE);
					}
				} else if (currentScrollState == SCROLL_STATE_FLING
						&& mPullRefreshState != ENTER_PULL_REFRESH
						&& mPullRefreshState != OVER_PULL_REFRESH) {// 手指挥动滑动状态
					// A fling that reaches the top snaps back past the header unless a pull is
					// under way.
					this.setSelection(1);
				}
			}
		} else if (!isNoMore) {
			/*************** 底部刷新：自动滚动到底部 ***************/

			if (mPullRefreshState != PULLUP_REFRESH_MONITORING
					&& mPullRefreshState != PULLUP_REFRESH_CONFIRM
					&& footerLinearLayout.getTop() > 0
					&& listViewHeight - footerLinearLayout.getTop() < FOOTER_DEFAULT_HEIGHT) {
				mPullRefreshState = PULLUP_REFRESH_MONITORING;

			} else if (mPullRefreshState == PULLUP_REFRESH_MONITORING
					&& listViewHeight - footerLinearLayout.getTop() == FOOTER_DEFAULT_HEIGHT) {
				mPullRefreshState = PULLUP_REFRESH_CONFIRM;
				footerTextView.setText("正在加载...");
				footerProgressBar.setVisibility(View.VISIBLE);

				// A fling loads at once; a finger drag waits for ACTION_UP.
				if (currentScrollState == SCROLL_STATE_FLING) {
					Message msg = mHandler.obtainMessage();
					msg.what = LOADING_START;
					mHandler.sendMessage(msg);
				}
			}
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		currentScrollState = scrollState;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {

			case LOADING_START:
				// A second start, e.g. from another tap, while one load runs is dropped.
				if (isLoading) {
					break;
				}
				isLoading = true;
				// The load runs off the handler thread after a one-second pause. LOADING_DONE is
				// posted even without a listener, in which case loadObject keeps its previous
				// value.
				new Thread() {
					public void run() {
						if (refreshListener != null) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							loadObject = refreshListener.loadMore();
						}
						Message msg = mHandler.obtainMessage();
						msg.what = LOADING_DONE;
						mHandler.sendMessage(msg);
					}
				}.start();
				break;

			case LOADING_DONE:
				isLoading = false;
				if (refreshListener != null) {// 将加载的数据回调给调用者

					refreshListener.loadRefreshed(loadObject);

				}

				// Example with minNumOfItems 10: a list of 10 ends loading, a list of 11 keeps it
				// open; null ends it, and any other object keeps it open.
				if (loadObject instanceof List<?>) {
					if ((((List<?>) loadObject).size()) <= minNumOfItems) {
						footerTextView.setText("没有更多了");
						isNoMore = true;
					} else {
						footerTextView.setText("上拉以加载更多");
					}
				} else if (loadObject == null) {
					footerTextView.setText("没有更多了");
					isNoMore = true;
				} else {
					footerTextView.setText("上拉以加载更多");
				}
				footerProgressBar.setVisibility(View.GONE);

				// Back at NONE, onScroll can enter MONITORING again.
				mPullRefreshState = NONE_PULL_REFRESH;
				break;

			case REFRESH_BACKING:
				if (!isHeaderRemoved) {
					// 0.9 with truncation, e.g. 10 becomes 9, then 8, then 7.
					headerLinearLayout
							.setPadding(headerLinearLayout.getPaddingLeft(),
									(int) (headerLinearLayout.getPaddingTop() * 0.9f),
									headerLinearLayout.getPaddingRight(),
									headerLinearLayout.getPaddingBottom());
				}
				break;

			case REFRESH_BACED:

				if (!isHeaderRemoved) {
					headerTextView.setText("    正在加载...");
					headerProgressBar.setVisibility(View.VISIBLE);
					headerPullDownImageView.setVisibility(View.GONE);
					headerReleaseDownImageView.setVisibility(View.GONE);

					// refreshing() runs on a worker thread; the handler then gets REFRESH_DONE
					// with 70 steps of rebound.
					mPullRefreshState = EXIT_PULL_REFRESH;
					new Thread() {
						public void run() {

							if (refreshListener != null) {
								refreshObject = refreshListener.refreshing();
							}
							Message msg = mHandler.obtainMessage();
							msg.arg1 = 70; // 刷新完成后的回弹距离
							msg.what = REFRESH_DONE;
							mHandler.sendMessage(msg);
						}

					}.start();
				}
				break;

			case REFRESH_RETURN:
				if (!isHeaderRemoved) {
					int returnOffSet = msg.arg1;

					// The first pass carries the step count; the final message from
					// startReturnBack carries 0 and lands in the else branch.
					if (returnOffSet > 1) {

						headerLinearLayout.setPadding(headerLinearLayout
								.getPaddingLeft(), 0,
								headerLinearLayout.getPaddingRight(),
								headerLinearLayout.getPaddingBottom());

						startReturnBack(returnOffSet, REFRESH_RETURN);

					} else {
						headerTextView.setText("继续下拉以更新...");
						headerProgressBar.setVisibility(View.INVISIBLE);
						headerPullDownImageView.setVisibility(View.VISIBLE);
						headerReleaseDownImageView.setVisibility(View.GONE);

						headerLinearLayout.setPadding(headerLinearLayout
								.getPaddingLeft(), 0,
								headerLinearLayout.getPaddingRight(),
								headerLinearLayout.getPaddingBottom());
						RefreshListView.this.setSelection(1);
					}
				}
				break;

			case REFRESH_DONE:
				if (!isHeaderRemoved) {
					// On the first pass with 70, refreshed() is called and 69 cancel steps of 5 px
					// follow, taking the padding to -345. The closing pass with 0 resets the
					// padding and the texts and returns the state to NONE.
					if (msg.arg1 > 0) {
						if (refreshListener != null) {// 接收数据回掉给调用过程
							refreshListener.refreshed(refreshObject);
						}
						startReturnBack(msg.arg1, REFRESH_DONE);
					} else {
						headerTextView.setText("继续下拉以更新...");
						headerProgressBar.setVisibility(View.INVISIBLE);
						headerPullDownImageView.setVisibility(View.VISIBLE);
						headerReleaseDownImageView.setVisibility(View.GONE);

						headerLinearLayout.setPadding(headerLinearLayout
								.getPaddingLeft(), 0,
								headerLinearLayout.getPaddingRight(),
								headerLinearLayout.getPaddingBottom());
						RefreshListView.this.setSelection(1);
						mPullRefreshState = NONE_PULL_REFRESH;
					}
				}
				break;

			case REFRESH_CANCEL:
				if (!isHeaderRemoved) {
					headerLinearLayout
							.setPadding(headerLinearLayout.getPaddingLeft(),
									headerLinearLayout.getPaddingTop() - 5,
									headerLinearLayout.getPaddingRight(),
									headerLinearLayout.getPaddingBottom());
				}
				break;

			}
		};
	};

	/**
	 * Posts offSet - 1 REFRESH_CANCEL messages 5 ms apart, then one message of msgType whose arg1
	 * is 0, which sends the handler to its reset branch.
	 */
	private void startReturnBack(final int offSet, final int msgType) {
		new Thread() {
			@Override
			public void run() {

				int tempOffSet = offSet;
				while (tempOffSet > 1) {
					tempOffSet--;
					Message msg = mHandler.obtainMessage();
					msg.what = REFRESH_CANCEL;
					mHandler.sendMessage(msg);
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				Message msg = mHandler.obtainMessage();
				if (msgType == REFRESH_RETURN) {
					msg.what = REFRESH_RETURN;
				} else if (msgType == REFRESH_DONE) {
					msg.arg1 = 0;
					msg.what = REFRESH_DONE;
				}
				mHandler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * A new adapter changes the position, so the header is hidden again unless it was removed.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (!isHeaderRemoved) {
			this.setSelection(1);
		}
	}

	/**
	 * A parent spec of 0 is UNSPECIFIED, so the width is unconstrained. The height is exact for a
	 * positive layout height and unconstrained otherwise, so getMeasuredHeight reports the natural
	 * height.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	public void finishFootView() {
		footerProgressBar.setVisibility(View.GONE);
		footerTextView.setText("上拉加载更多");
	}

	public void addFootView() {

		// Adds the footer only when the list has no footer at all, which avoids adding it twice.
		if (this.getFooterViewsCount() == 0) {
			this.addFooterView(footerLinearLayout);
		}
	}

	public void removeFootView() {
		this.removeFooterView(footerLinearLayout);
	}
}
