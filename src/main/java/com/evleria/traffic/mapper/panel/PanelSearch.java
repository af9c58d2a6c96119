/*
 * Builds the search panel: a text field whose button either starts speech recognition or runs a
 * keyword search, above a two-page pager holding input suggestions and past POIs. Every search
 * path (button, IME action, hardware keys, suggestion taps, voice picks) ends in
 * VoiceRecognitionSearch, which checks the key, stores it in DataStorageManager and hands it to
 * SearchThreadManager with a message bound to m_searchHandler. That handler stores the results,
 * redraws the map and asks the map activity's handler to show the result list, or shows an error
 * dialog. History taps either replace the destination being edited or open an add-channel dialog,
 * chosen by PanelDestManager.nSetDestState.
 */
package com.evleria.traffic.mapper.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evleria.entry.DestObj;
import com.evleria.entry.History;
import com.evleria.entry.service.HistoryService;
import com.evleria.obj.PoiBase;
import com.evleria.traffic.R;
import com.evleria.traffic.data.DataStorageManager;
import com.evleria.traffic.handler.HandleMsg;
import com.evleria.traffic.poisearch.HisPoiAdapter;
import com.evleria.traffic.poisearch.InputAdapter;
import com.evleria.traffic.poisearch.SearchThreadManager;
import com.evleria.uicommon.Constant;

import java.util.ArrayList;
import java.util.List;

public class PanelSearch extends Panel {
	/**
	 * Sent with the recognizer intent; onActivityResult_2 handles a result only when it carries
	 * this code.
	 */
	private final static int REQUEST_CODE_VOICE_SEARCH = 0;
	/**
	 * True when the search button should start voice input instead of a text search. init sets it
	 * from speech support, and mTextWatcher then flips it as the field becomes empty or non-empty.
	 */
	private boolean bIsSpeech = false;
	// 标记该机是否支持语音识别
	private boolean m_bSupportSpeech = false;
	// 输入提示框
	private AutoCompleteTextView m_etInput;
	// 输入提示适配器
	private InputAdapter inputAdapter;
	/**
	 * One button does both jobs, chosen by bIsSpeech when clicked.
	 */
	private ImageButton m_ibSearch;
	private LinearLayout m_ContentLayout;
	private RelativeLayout m_SearchLayout;
	// 翻页控件 ： 包含提示和历史两页界面
	private static ViewPager mViewPager;
	// 滑页界面布局相关 : 绑定页面集合，从mContentViews中取出相应的页面
	private ArrayList<View> mContentViews;
	/**
	 * Serves mContentViews by index, so page 0 is the hint list and page 1 is the history frame.
	 */
	private PagerAdapter mPagerAdapter;
	// 提示和历史界面下，页面指示符
	private ImageButton m_ivHint;
	private ImageButton m_ivHist;
	// variables for history poi
	private ArrayList<PoiBase> m_poiList = null;
	private HistoryService mHistoryService = null;
	private HisPoiAdapter mPoiAdapter;
	// 输入提示列表 : 历史列表;
	private ListView m_listHint;
	/**
	 * Its rows match m_poiList by position, and the item click listener relies on that.
	 */
	private ListView m_listHis;
	/**
	 * Message shown in place of m_listHis when there is no history; both sit in mFrameLayout and
	 * only one is visible at a time.
	 */
	private TextView m_tvEm;
	// POI搜索结果消息
	private static final int MSG_POI_RES = 1;
	/**
	 * Stacks the history list and the empty message so the history page can switch between them.
	 */
	private FrameLayout mFrameLayout;

	/**
	 * Created in init but attached only when speech is supported; showPanel re-attaches it and
	 * hidePanel detaches it.
	 */
	private TextWatcher mTextWatcher;
	public PanelSearch(Context context) {
		super(context);
		init();
	}

	/**
	 * 界面初始化
	 */
	private void init() {
		// Create History Service Instance
		mHistoryService = new HistoryService(mApplication);
		// set main view of searching panel
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		// Inflated without a parent, then added with fill-width, wrap-height params.
		View view = layoutInflater.inflate(R.layout.panel_search, null);
		addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// 获得布局
		m_SearchLayout = (RelativeLayout) view
				.findViewById(R.id.searchLayout);
		// 输入栏
		m_etInput = (AutoCompleteTextView) view
				.findViewById(R.id.panel_search_input);
		// 查询按钮
		m_ibSearch = (ImageButton) view.findViewById(R.id.panel_search_btn);
		// One check sets both the support flag and the starting mode, so with an empty field a
		// speech-capable device starts with the voice button.
		if (isSpeech()) {
			m_bSupportSpeech = true;
			bIsSpeech = true;
			m_ibSearch.setBackgroundResource(R.drawable.panel_search_voice_selector);
		} else {
			m_bSupportSpeech = false;
			bIsSpeech = false;
			m_ibSearch.setBackgroundResource(R.drawable.panel_search_btn_selector);
		}
		// 自定义的输入提示适配器
		inputAdapter = new InputAdapter(mContext, R.layout.input_adapter);
		// The same InputAdapter also backs m_listHint, so suggestions produced for the field
		// appear on the pager's first page.
		m_etInput.setAdapter(inputAdapter);
		// 提供输入提示的阈值
		m_etInput.setThreshold(1);
		// 设置确定的IME按钮为搜索按钮
		m_etInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// A zero drop-down height plus dismissDropDown keeps the built-in suggestion popup
		// collapsed; the shared adapter's items are listed in m_listHint instead.
		m_etInput.setDropDownHeight(0);
		m_etInput.dismissDropDown();
		// 主滑屏图像容器
		m_ContentLayout = (LinearLayout) view
				.findViewById(R.id.ContentLayout);
		// 顶部留出背景图的高度
		m_ContentLayout.setPadding(0, mContext.getResources()
				.getDrawable(R.drawable.bg_dest_right_n).getIntrinsicHeight(),
				0, 0);
		// 滑页容器，滑动底层图像层（相对于主滑屏图像容器而言）
		mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// 滑页导航指示器
		m_ivHint = (ImageButton) view.findViewById(R.id.hintIndicator);
		m_ivHist = (ImageButton) view.findViewById(R.id.histIndicator);
		// 提示框图像匹配ListView（inputAdapter 里面会根据相应内容在不同的item里填充数据）
		m_listHint = new ListView(mContext);
		m_listHint.setCacheColorHint(0);
		// 前后景背景设置
		m_listHint.setBackgroundColor(0xff1c252a);
		m_listHint.setDivider(mContext.getResources().getDrawable(
				R.drawable.list_line));
		m_listHint.setDividerHeight(1);
		// 绑定数据源
		m_listHint.setAdapter(inputAdapter);
		mFrameLayout = new FrameLayout(mContext);
		mFrameLayout.setBackgroundColor(0xffffffff);
		FrameLayout.LayoutParams para = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		// 提示历史框图像匹配ListView
		m_listHis = new ListView(mContext);
		m_listHis.setCacheColorHint(0);
		// 前后景背景设置
		m_listHis.setBackgroundColor(0xff1c252a);
		m_listHis.setDivider(mContext.getResources().getDrawable(
				R.drawable.list_line));
		m_listHis.setDividerHeight(1);
		mFrameLayout.addView(m_listHis, para);

		m_tvEm = new TextView(mContext, null,
				android.R.attr.textAppearanceMedium);
		m_tvEm.setGravity(Gravity.CENTER_HORIZONTAL);
		m_tvEm.setPadding(0, 30, 0, 0);
		m_tvEm.setTextSize(18f);
		m_tvEm.setTextColor(0xff000000);
		m_tvEm.setText("还没有历史记录，赶快搜索吧！");
		m_tvEm.setVisibility(View.GONE);
		mFrameLayout.addView(m_tvEm, para);

		// 存入两种适配器，提示及历史
		mContentViews = new ArrayList<View>();
		// Order matters: index 0 is the hint list and index 1 the history frame, which matches
		// showIndicator's 0/1 and setCurrentItem(1).
		mContentViews.add(m_listHint);
		mContentViews.add(mFrameLayout);
		// 适配器组装
		 mPagerAdapter = new PagerAdapter() {
		 @Override
		 public boolean isViewFromObject(View view, Object object) {
		 return view == object;
		 }
		
		 @Override
		 public int getCount() {
		 return mContentViews.size();
		 }
		
		 @Override
		 public void destroyItem(View container, int position, Object object) {
		 // Removes the page only while it is still attached, so a repeated destroy for the same
		 // position does nothing.
		 if (mContentViews.get(position).getParent() != null) {
		 ((ViewPager) container).removeView(mContentViews.get(position));
		 }
		 }
		
		 @Override
		 public Object instantiateItem(View container, int position) {
		 // Page views are reused across instantiations, and adding a view that already has a
		 // parent throws IllegalStateException, so the view is added only when detached.
		 if (mContentViews.get(position).getParent() == null) {
		 ((ViewPager) container).addView(mContentViews.get(position));
		 }
		 // Each instantiation selects the history dot and calls hasHistory, which reloads the
		 // list. When it returns false, the empty message replaces the list.
		 if (mContentViews != null && mContentViews.size() == 2) {
		 showIndicator(1);
		 if (!hasHistory()) {
		 m_listHis.setVisibility(View.GONE);
		 m_tvEm.setVisibility(View.VISIBLE);
		 }
		 }
		
		 return mContentViews.get(position);
		 }
		 };
		 // 将适配器绑定到滑动翻页空间
		 mViewPager.setAdapter(mPagerAdapter);
		// 初始显示历史页
		mViewPager.setCurrentItem(1);
		// Attached only when speech is supported, so without support the button never switches to
		// voice.
		mTextWatcher = new TextWatcher() {
		
		 @Override
		 public void onTextChanged(CharSequence s, int start, int before,
		 int count) {
		 m_ibSearch
		 .setImageResource(R.drawable.panel_search_btn_selector);
		 }
		
		 @Override
		 public void beforeTextChanged(CharSequence s, int start, int count,
		 int after) {}
		
		 @Override
		 public void afterTextChanged(Editable s) {
		 // Example: deleting the last character leaves length 0, so bIsSpeech becomes true and the
		 // voice icon returns; typing one character reverses this.
		 if (s.length() > 0) {
		 bIsSpeech = false;
		 m_ibSearch
		 .setImageResource(R.drawable.panel_search_btn_selector);
		 } else {
		 bIsSpeech = true;
		 m_ibSearch
		 .setImageResource(R.drawable.panel_search_voice_selector);
		 }
		 }
		};
		// Clickable so touches on the panel are consumed by it rather than reaching the map view
		// below.
		this.setClickable(true);
		// Starts hidden; showPanel makes it visible.
		this.setVisibility(GONE);
		// 设置界面侦听 : 1.选择框的圆点指示 2.查看当前滑页位置，以调整指示 3.侦听输入框的变化，执行相应操作
		setListener();
	}

	/******************** 界面自定义函数 ********************/
	/**
	 * 在两个显示之间的圆点上显示（选中）哪个
	 * 
	 * @param nWhich
	 *            0 代表一般提示， 1 代表历史记录
	 */
	private void showIndicator(int nWhich) {
		// Any value other than 0 or 1 leaves both dots unchanged.
		if (nWhich == 0) {
			m_ivHint.setSelected(true);
			m_ivHist.setSelected(false);
		} else if (nWhich == 1) {
			m_ivHint.setSelected(false);
			m_ivHist.setSelected(true);
		}
	}

	/**
	 * 判断是否有用户输入的历史数据
	 * 
	 * @return 有历史数据时返回true
	 */
	private boolean hasHistory() {
		// Queries the history service on every call.
		boolean bRet = false;
		List<History> historyList = mHistoryService.getHistories();
		// When the list is empty nothing is touched, so m_poiList and mPoiAdapter keep what an
		// earlier call set, or stay null on the first call.
		if (historyList.size() > 0) {
			bRet = true;
			// m_poiList is rebuilt in history order, and a new adapter is created over it each
			// time.
			m_poiList = new ArrayList<PoiBase>();
			for (History history : historyList) {
				PoiBase val = history.getPoi();
				m_poiList.add(val);
			}
			// add data to listView
			mPoiAdapter = new HisPoiAdapter(mContext);
			m_listHis.setAdapter(mPoiAdapter);
			mPoiAdapter.setPoiListList(m_poiList);
			// notify data change
			mPoiAdapter.notifyDataSetChanged();
			m_listHis.setVisibility(View.VISIBLE);
			m_tvEm.setVisibility(View.GONE);
		}
		return bRet;
	}

	// 搜索框显示时执行动画操作
	private void startAnim() {
		// Slides the search bar in and shakes the button. The content layout's animation is only
		// attached with setAnimation, so it runs when that view is next drawn.
		Animation left2right = AnimationUtils.loadAnimation(mContext,
				R.anim.push_left_in);
		m_SearchLayout.startAnimation(left2right);

		Animation shake = AnimationUtils.loadAnimation(mContext,
				R.anim.shake);
		m_ibSearch.startAnimation(shake);

		Animation top2bottom = AnimationUtils.loadAnimation(mContext,
				R.anim.slide_top_to_bottom);
		m_ContentLayout.setAnimation(top2bottom);
	}

	private void setListener() {
		// 搜索按键
		m_ibSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(0);
				// In voice mode the recognizer is started from the map activity, so the result
				// goes to that activity. onActivityResult_2 acts on it only when given
				// REQUEST_CODE_VOICE_SEARCH and RESULT_OK.
				if (bIsSpeech) {
					// 语音识别
					Intent intent = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					// 设置语音识别模式
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "路况通"); // 提示语
					// startActivityForResult(接收)
					mApplication.getMapAct().startActivityForResult(
							intent, REQUEST_CODE_VOICE_SEARCH);

				} else {
					VoiceRecognitionSearch(m_etInput.getText().toString());
				}
			}
		});
		// 搜索框内容改变时执行动作
		if (m_bSupportSpeech) {
			// Without speech support no watcher is added, so bIsSpeech stays false and the button
			// always searches.
			m_etInput.addTextChangedListener(mTextWatcher);
		}
		// 按下键盘的ActionKey
		m_etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search action triggers a search. Returning false leaves the IME event
				// to the default handling as well.
				switch (actionId) {
				case EditorInfo.IME_ACTION_SEARCH: {
					VoiceRecognitionSearch(m_etInput.getText().toString());
				}
					break;
				}
				return false;
			}
		});
		// 绑定当前View页数
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the dot indicators in step with swipes between the two pages.
				if (mContentViews != null && mContentViews.size() == 2) {
					showIndicator(position);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// 搜索提示项点击操作
		m_listHint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Searches with the tapped suggestion, which VoiceRecognitionSearch also writes
				// into the field.
				VoiceRecognitionSearch(inputAdapter.getItem(position));
			}

		});
		m_listHis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Indexes m_poiList directly by list position, which holds because mPoiAdapter was
				// built from this same list.
				PoiBase mPoiBase = m_poiList.get(position);
				// State 32 replaces the destination currently being edited, state 16 opens an
				// add-channel dialog for the POI, and any other state ignores the tap.
				if (PanelDestManager.nSetDestState == 32) {
					DestObj mCenterDest;
					DestObj mEditChn = DataStorageManager.getInstance().getCurEditDest();
					// The new destination keeps the edited channel's id and name and takes the
					// POI's coordinates. Its label is the address when that is non-blank, else the
					// POI name; an address of "   " trims to empty, so the name is used.
					if (mPoiBase.address != null
							&& (mPoiBase.address == null || !mPoiBase.address
									.trim().equals(""))) {
						mCenterDest = new DestObj(mEditChn.getId(),
								mEditChn.getPoi().name, mPoiBase.x, mPoiBase.y,
								mPoiBase.address);
					} else {
						mCenterDest = new DestObj(mEditChn.getId(),
								mEditChn.getPoi().name, mPoiBase.x, mPoiBase.y,
								mPoiBase.name);
					}
					// A false result from updateChannelDestById is reported to the user as the
					// destination already existing.
					if (mApplication.getmChannelManager().updateChannelDestById(
							mEditChn.getId(), mCenterDest)) {
						Toast.makeText(mApplication.getApplicationContext(),
								"设置目的地成功！", Toast.LENGTH_LONG).show();
						// After a successful update the state moves to 16 and a panel-set message
						// goes to the map activity's handler.
						PanelDestManager.nSetDestState = 16;
						Message msg = new Message();
						msg.what = HandleMsg.MESSAGE_PANEL_SET;
						msg.arg1 = 1335568;
						mApplication.getMapAct().getHandler().sendMessage(msg);
					} else {
						Toast.makeText(mApplication.getApplicationContext(),
								"已存在该目的地！", Toast.LENGTH_LONG).show();
					}
				} else if (PanelDestManager.nSetDestState == 16) {
					Dialog mDialog = Constant
							.getAddChannleDialog(mContext, mPoiBase);
					mDialog.show();

				}
			}

		});

	}

	/******************** 父界面提供的函数实现 ********************/
	@Override
	protected void onPausePanel() {
	}

	@Override
	protected void onResumePanel() {

	}

	@Override
	protected void showPanel() {
		// The guard stops repeated calls from restarting the animations or queuing another
		// keyboard toggle.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(VISIBLE);
			if (m_bSupportSpeech) {
				// Removing before adding leaves exactly one registration even if the watcher is
				// already attached.
				m_etInput.removeTextChangedListener(mTextWatcher);
				m_etInput.addTextChangedListener(mTextWatcher);
			}
			startAnim();
			// Waits 900 ms, during the entry animation, before focusing the field.
			// toggleSoftInputFromWindow toggles, so it shows the keyboard only if it is hidden at
			// that moment.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 输入源焦点获得（可以进行弹出软键盘等操作）
					m_etInput.requestFocus();
					// 弹出软键盘
					InputMethodManager mInputMethodManager = (InputMethodManager) mApplication
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					mInputMethodManager.toggleSoftInputFromWindow(
							m_etInput.getWindowToken(), 0, 0);
				}
			}, 900);
		}
	}

	@Override
	protected boolean hidePanel() {
		// Unlike showPanel this runs whatever the current visibility, and it always returns true.
		setVisibility(GONE);
		// Mirrors showPanel, which attaches the watcher again on the next show.
		if (m_bSupportSpeech) {
			m_etInput.removeTextChangedListener(mTextWatcher);
		}
		m_etInput.clearFocus();
		InputMethodManager mInputMethodManager = (InputMethodManager) mApplication
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘
		mInputMethodManager.hideSoftInputFromWindow(m_etInput.getWindowToken(), 0);
		return true;
	}

	@Override
	protected void reset(Message msg) {
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

	}

	/*
	 * 判断是否支持语音识别
	 */
	private boolean isSpeech() {
		// Below SDK level 8 speech is reported as unsupported without asking the system. Otherwise
		// it counts as supported when at least one activity resolves the recognize-speech intent.
		if (Build.VERSION.SDK_INT < 8) {
			return false;
		} else {
			PackageManager pm = mContext.getPackageManager();
			List<ResolveInfo> activities = pm
					.queryIntentActivities(new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() == 0) {
				return false;
			} else {

				return true;
			}
		}
	}

	/**
	 * 根据关键字做POI Net Search
	 * 
	 * @param Key
	 *            POI Keywords
	 */
	public void VoiceRecognitionSearch(String Key) {
		// The key is stored before any checks, so empty and over-long keys are recorded too.
		DataStorageManager.getInstance().setPoiKey(Key);
		// Writing the key into the field fires mTextWatcher, which updates the button mode. The
		// cursor is then put after the last character.
		m_etInput.setText(Key);
		// 将光标移动到文字的最后
		Editable etext = m_etInput.getText();
		int position = etext.length();
		Selection.setSelection(etext, position);
		// A null or whitespace-only key only sets the hint and shakes the field; no search is
		// started.
		if (Key == null || Key.trim().equals("")) {
			m_etInput.setHint("请输入目的地");
			// 进行提示框的抖动尝试
			Animation shake = AnimationUtils.loadAnimation(mContext,
					R.anim.shake);
			m_etInput.startAnimation(shake);
		} else {
			// 50 characters or more is rejected with a toast. Example: a 49-character key is
			// searched, a 50-character key is not.
			if (Key.length() >= 50) {
				Toast.makeText(mContext, "输入内容过长，请重新输入",
						Toast.LENGTH_SHORT).show();
			} else {
				// The search text is read back from the field, not taken from Key. The message
				// carries MSG_POI_RES, so the outcome comes back through m_searchHandler.
				SearchThreadManager.GetInstance().StartPOINetSearch(mContext,
						m_etInput.getText().toString(),
						m_searchHandler.obtainMessage(MSG_POI_RES));
				InputMethodManager mInputMethodManager = (InputMethodManager) mApplication
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// 隐藏软键盘
				mInputMethodManager.hideSoftInputFromWindow(
						m_etInput.getWindowToken(), 0);
				// 让内容失去焦点
				m_etInput.clearFocus();
			}
		}
	}

	/**
	 * Builds a dialog whose single button only closes it; callers must call show themselves.
	 */
	public static Dialog getDialog(Context context, String errorContent) {
		return new AlertDialog.Builder(context)
				.setMessage(errorContent)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
	}

	// 搜索请求处理Handler
	protected Handler m_searchHandler = new Handler() {
		// Only MSG_POI_RES is handled. arg1 carries the outcome, and unknown codes are ignored.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_POI_RES: {
				switch (msg.arg1) {
				case 530: { // 查询结果
					// 获取搜索结果
					List<PoiBase> searchList = (List<PoiBase>) msg.obj;
					DataStorageManager.getInstance().setPoiList(searchList);

					// 重新绘制地图视图
					mApplication.getMapAct().getMap().Redraw();

					// 发消息通知显示搜索结果
					Message msgage = new Message();
					msgage.what = HandleMsg.MESSAGE_PANEL_SET;
					// Asks the map activity to switch to the result list panel.
					msgage.arg1 = PanelManager.PANEL_MODE_RESULTLIST;
					mApplication.getMapAct().getHandler()
							.sendMessage(msgage);

					break;
				}
				case 532: { // 网络不可用
					getDialog(mApplication.getMapAct(),
							"没有检测到有效的网络连接，请检查网络设置。").show();
					break;
				}
				case 533: { // 无搜索结果
					// Quotes the current field text, which VoiceRecognitionSearch set to the
					// searched key.
					getDialog(
							mApplication.getMapAct(),
							"未找到包含 \""
									+ m_etInput.getText().toString()
									+ "\" 的相关地点！")
							.show();
					break;
				}
				default: {
					break;
				}
				}
				break;
			}

			default: {
				break;
			}
			}
		}
	};

	protected boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	protected boolean onMenuItemSelected(int featureId, MenuItem item) {
		return false;
	}

	/**
	 * 语音识别的结果处理
	 * 
	 * @param requestCode 为整数，表示执行识别请求
	 * @param resultCode 是否执行成功
	 * @param data 返回的文本
	 * @return 当结果执行成功则返回TRUE
	 */
	protected boolean onActivityResult_2(int requestCode, int resultCode,
			Intent data) {
		// Any other request code or a result other than RESULT_OK returns false, leaving the
		// result unhandled here.
		if (requestCode == REQUEST_CODE_VOICE_SEARCH
				&& resultCode == Activity.RESULT_OK) {
			// Copied into an array because setItems takes a String array; the user picks one
			// phrase to search.
			ArrayList<String> matches = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			final String[] VoiceList = new String[matches.size()];
			for (int i = 0; i < matches.size(); i++) {
				VoiceList[i] = matches.get(i);
			}
			new AlertDialog.Builder(mApplication.getMapAct())
					.setTitle("请选择搜索地点")
					.setItems(VoiceList, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// VoiceRecognitionSearch writes the same text into the field again and
							// then searches with it.
							m_etInput.setText(VoiceList[which]);
							VoiceRecognitionSearch(VoiceList[which]);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create().show();
			return true;
		}
		return false;
	}

	/**
	 * Acts only while visible and on key release. Back asks the map activity's handler to hide the
	 * search panel, Search and Enter run a search with the field text, and every other key goes to
	 * the parent class.
	 */
	public boolean dispatchPanelKeyEvent(KeyEvent event) {
		if (getVisibility() == View.VISIBLE) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					Message msg = new Message();
					msg.what = HandleMsg.MESSAGE_PANEL_HIDE;
					msg.arg1 = PanelManager.PANEL_MODE_SEARCH;
					mApplication.getMapAct().getHandler().sendMessage(msg);
					return true;
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
					VoiceRecognitionSearch(m_etInput.getText().toString());
					return true;
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					VoiceRecognitionSearch(m_etInput.getText().toString());
					return true;
				} else {
					return super.dispatchPanelKeyEvent(event);
				}
			} else {
				return super.dispatchPanelKeyEvent(event);
			}
		} else {
			return super.dispatchPanelKeyEvent(event);
		}
	}
	
	/**
	 * Static, so it moves the pager of whichever PanelSearch most recently ran init; index 0 is
	 * hints and index 1 is history.
	 */
	public static void toViewPagerItem(int index) {
		mViewPager.setCurrentItem(index);
	}
}
