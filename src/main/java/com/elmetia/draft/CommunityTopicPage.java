/*
 * Builds the community screen: a tab strip of topic lists, with a content area where a
 * PageNavigator over a ViewFlipper shows the list page pushed for the chosen tab. The title bar
 * has two buttons. Search opens TopicSearchController with a pageSource chosen from the current
 * tab and read mode. Manage opens a menu that switches the shared read mode, saves it to
 * preferences and broadcasts the change. Tapping the all-topics tab opens a category menu, and the
 * chosen id in categoryId goes into the intent of each list page opened later. While resumed,
 * "kt.scrolltop" events show or hide the tab strip.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KeyboardUtil;
import com.lanvotec.util.PrefStore;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.KTSharedProps;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.core.helper.TitleBarBuilder;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.KTBaseInfo.TopicCategory;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTTabView;
import com.elmetia.widget.PageNavigator;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Community page with tabs for all, recommended and video topics.
 */
public class CommunityTopicPage extends BasePage
{	
	/**
	 * Tab constants equal adapter positions, so they follow the order the constructor adds titles
	 * to tabTitles; position 2 exists only when the video flag is on.
	 */
	private final int TAB_ALL = 0;
	private final int TAB_RECOMMENDED = 1;
	private final int TAB_VIDEO = 2;
	private KTTabView tabView;
	
	private PageNavigator pageNavigator;
	private ViewGroup contentGroup;

	/**
	 * Static, so every instance shares it; each constructor clears and refills it before any view
	 * is built.
	 */
	private static ArrayList<String> tabTitles = new ArrayList<String>();
	
	/**
	 * Created on the first category change and cleared on each later one by selectCategory.
	 */
	private Hashtable<String, String> extraParams;
	
	/**
	 * The caller's "pageSource" extra, passed on only to the first list page opened from
	 * onViewCreated.
	 */
	private String pageSource2;
	/**
	 * Last tab chosen through onItemSelected; the search button reads it to pick the search
	 * source.
	 */
	private int tabIndex = 0;
	
	/**
	 * Reads the caller's source, rebuilds the tab titles in tab-constant order, and adds a
	 * PageNavigator child that onViewCreated later reassigns to one bound to the ViewFlipper.
	 */
	public CommunityTopicPage(Context context, Intent intent,HashMap<String, Object> richParams)
	{
		super(context, intent,richParams);
		if(null != intent){
			pageSource2 = intent.getStringExtra("pageSource");
		}
		if(tabTitles.size() != 0){
			tabTitles.clear();
		}
		tabTitles.add(SdkCore.getAppContext().getResources().getString(R.string.kt_all_topics));
		tabTitles.add(SdkCore.getAppContext().getResources().getString(R.string.kt_recommended_topics));
		if(FeatureFlags.VideoFlag.isEnabled())
			tabTitles.add(SdkCore.getAppContext().getResources().getString(R.string.kt_video));
		pageNavigator = new PageNavigator(context);
		addChild(pageNavigator);
	}

	
	/**
	 * Category of the all-topics list; 0 matches the leading "all topics" item in showCategoryMenu
	 * and is sent as "category_id" to the list pages.
	 */
	private int categoryId = 0;
	
	/**
	 * Declares the only notification this page handles in handleNotification; observer
	 * registration itself happens in onResume and onPause.
	 */
	@Override
	public String[] getEventNames() {
		return new String[] {	
			"kt.scrolltop"//
		};
	}
	
	public PageNavigator getPageNavigator(){
		return pageNavigator;
	}
	
	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_groups_topic_layout;
		config.immersiveStatusBar = true;
	}
	
	@Override
	protected View createView(Context context) {
		return super.createView(context);
	}
	
	@Override
	protected View createTitleBar(final Context context) {
		Activity activity = (Activity) context;
    	TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
    	config.title = getPageContext().getResources().getString(R.string.kt_community);
    	config.addButton(R.drawable.lanvotec_icon_search, new ThrottledClickListener() {
			
			@Override
			public void onSafeClick(View v) {
				Activity activity = (Activity)context;
				Intent intent = new Intent();
				String source = "topics";
				// Picks the search source from the last selected tab, e.g. tab 0 in summary read
				// mode gives "simple_topic_list", tab 0 in any other mode gives "topics", tab 2
				// gives "topics_video".
				switch (tabIndex) {
				case TAB_ALL:
					source = "topics";
					if (KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY)
						source = "simple_topic_list";
					break;
				case TAB_RECOMMENDED:
					source = "topics_recommended";
					break;
				case TAB_VIDEO:
					source = "topics_video";
					break;
				default:
					source = "topics";
					break;
				}
				intent.putExtra("pageSource", source);	 
				TopicSearchController searchPage = new TopicSearchController(activity, intent);
				showPage(activity, searchPage);
			}
		});
    	// The second title bar button opens the read-mode menu rather than any management screen.
    	config.addButton(R.drawable.lanvotec_icon_manage, new ThrottledClickListener() {
			
			@Override
			public void onSafeClick(View v) {
				
				showDisplayModeMenu();
			}
		});

		return TitleBarBuilder.createTitleBar(context, this, config);
	}
	
	@Override
	protected void onViewCreated(final Context context, View view)
	{
		// Tabs are set up before the content area exists, and setSelection(0) only marks the tab;
		// the first list page is pushed explicitly below with fromTab false so the caller's source
		// is kept.
		super.onViewCreated(context, view);
				
		tabView = (KTTabView) view.findViewById(R.id.lanvotec_topic_tabview);
		tabView.setVisibility(View.VISIBLE);
		tabView.setAutoFit(true);
		setupTabs();
		
		contentGroup = (ViewGroup)view.findViewById(R.id.kt_sub_controller_content);
		// The cast requires the layout's kt_sub_controller_content view to be a ViewFlipper; the
		// navigator pushes pages into it.
		pageNavigator = new PageNavigator(context, (ViewFlipper) contentGroup);
		openTopicList(false);
		
		addChild(pageNavigator);
		showContent();
	}
	
	private void setupTabs(){
		BaseAdapter tabAdapter = new BaseAdapter() {
			
			@Override
			public int getCount() {
				return tabTitles.size();
			}
			
			@Override
			public Object getItem(int position) {
				return tabTitles.get(position);
			}
			
			@Override
			public long getItemId(int position) {
				// Every item id is 0, so the tab listeners switch on position instead.
				return 0;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Title text and icon visibility are set only when a view is first inflated; a
				// recycled convertView is returned as it is.
				if (convertView == null) {
					convertView = ((Activity)SdkCore.getAppContext()).getLayoutInflater().inflate(R.layout.lanvotec_topic_tab_button, null);
					
					TextView textView=(TextView)convertView.findViewById(R.id.lanvotec_topic_textview);
					ImageView imageView=(ImageView)convertView.findViewById(R.id.lanvotec_topic_imageview);
					
					FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					fl.gravity=Gravity.CENTER;
					convertView.setLayoutParams(fl);
					
					// Only position 0, the all-topics tab, shows its image view.
					if(position==0){
						imageView.setVisibility(View.VISIBLE);
					}else{
						imageView.setVisibility(View.GONE);
					}
					textView.setText((CharSequence) getItem(position));
				}
				return convertView;
			}
		};
		
		tabView.setAdapter(tabAdapter);
		tabView.setSelection(0);

		// Selecting a tab records its index and pushes a fresh list page for it into the
		// navigator.
		tabView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				tabIndex = position;
				switch (position) {
					case TAB_ALL:
						openTopicList(true);
						break;
					case TAB_RECOMMENDED:
						openRecommendedList();
						break;
					case TAB_VIDEO:
						openVideoTopics();
						break;
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Tapping the all-topics tab opens the category menu instead of pushing a list, while the
		// other tabs push their list again.
		tabView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case TAB_ALL:
					showCategoryMenu(view);
					break;
				case TAB_RECOMMENDED:
					openRecommendedList();
					break;
				case TAB_VIDEO:
					openVideoTopics();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * 分类选择菜单
	 * @param anchor the tab view whose title shows the chosen category
	 */
	void showCategoryMenu(final View anchor) {
		// Menu items are "all topics" with id 0, then one item per KTBaseInfo.topicCategories
		// entry in order, so i starts at 1 to skip the leading item. With categories [5, 8] and
		// categoryId 8, selectedIndex becomes 2; an id of 0 or one not found leaves it at 0.
		final Context c = getPageContext();
		CountryAdapter adapter = new CountryAdapter(c);
		int selectedIndex = 0;
		int i = 1;
		ArrayList<TopicCategory> mTopicCategories = KTBaseInfo.topicCategories;
		MenuItemImpl menuItem = new MenuItemImpl(c);
		menuItem.setItemId(0);
		menuItem.setTitle(R.string.kt_all_topics);
		adapter.addItem(menuItem);
		for (TopicCategory category : mTopicCategories) {
			MenuItemImpl menuItem1 = new MenuItemImpl(c);
			menuItem1.setItemId(category.categoryId);
			menuItem1.setTitle(category.categoryName);
			adapter.addItem(menuItem1);
			if (category.categoryId == categoryId) {
				selectedIndex = i;
			}
			i ++;
		}

		MenuPopup.MenuParams menuParams = new MenuPopup.MenuParams();
		menuParams.menu = adapter;
		menuParams.anchorView = getTitleBar();
		menuParams.checkedItemIndex = selectedIndex;
		menuParams.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {
			// Stores the picked id, shows its title on the tapped tab, then pushes a new
			// all-topics list filtered by that category.
			@Override
			public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem menuItem) {
				int id = menuItem.getItemId();
				selectCategory(id, (String) menuItem.getTitle());
				((TextView)anchor.findViewById(R.id.lanvotec_topic_textview)).setText(menuItem.getTitle());
				openTopicList(true);
			}

			@Override
			public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {

			}
		};
		showMenu(menuParams);
	}
	
	/**
	 * 选择分类时被调用
	 */
	void selectCategory(int categoryId, String title) {
		// Ignored once the page is destroyed; choosing the current category again changes nothing.
		if(isDestroyed()){
			return;
		}
		if (this.categoryId != categoryId) {
			this.categoryId = categoryId;
			if(extraParams != null){
				extraParams.clear();
			}else{
				extraParams = new Hashtable<String, String>();
			}
		}
	}
	
	/**
	 * 推荐点击事件
	 */
	private void openRecommendedList() {
		// Hides the keyboard first, then pushes a recommended list built with the current
		// categoryId.
		KeyboardUtil.hideKeyboard(getView());
		RecommendedTopicListController allPage = createCategoryPage();
		
		pageNavigator.pushDelayed(getPageContext(), allPage, null, null);
	}
	
	/**
	 * 视频
	 */
	private void openVideoTopics() {
		// The video list always gets "navigation" as its source and no category.
		KeyboardUtil.hideKeyboard(getView());
		Intent intent = new Intent();
		intent.putExtra("pageSource", "navigation");
		VideoTopicsController allPage = new VideoTopicsController(getPageContext(), intent,null);;
		
		pageNavigator.pushDelayed(getPageContext(), allPage, null, null);
	}
	
	/**
	 * 创建分类或推荐页
	 */
	private RecommendedTopicListController createCategoryPage() {
		// Always builds a RecommendedTopicListController, with the current categoryId and
		// "navigation" as its source.
		Intent intent = new Intent();
		intent.putExtra("category_id",categoryId);
		intent.putExtra("pageSource", "navigation");
		RecommendedTopicListController allPage = new RecommendedTopicListController(getPageContext(), intent,null);
		return allPage;
	}

	/**
	 * 全部帖子
	 */
	private void openTopicList(boolean fromTab) {
		// With fromTab true the source is "navigation"; with false the caller's pageSource2 is
		// passed only if non-empty, otherwise no "pageSource" extra is set. The category id is
		// always added.
		Intent intent = new Intent();
		if(fromTab){
			intent.putExtra("pageSource", "navigation");
		}else{
			//当fromTab==false 时需要保持source不变
			if(!TextUtils.isEmpty(pageSource2))
			intent.putExtra("pageSource", pageSource2);
		}
		intent.putExtra("category_id",categoryId);
		TopicListController allPage = new TopicListController(SdkCore.getAppContext(), intent,null);
		pageNavigator.pushDelayed(getPageContext(), allPage, null, null);
	}

	

	@Override
	public void onDestroy(Context context) {
		super.onDestroy(context);
	}
	
	/**
	 * The observer is added on resume and removed on pause, so scroll events while paused leave
	 * the tab strip unchanged.
	 */
	@Override
	public void onResume(Context context) {
		super.onResume(context);
		NotificationCenter.addObserver(this, "kt.scrolltop");
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
		NotificationCenter.removeObserverForName(this, "kt.scrolltop");
	}

	@Override
	public int[] getClickableIds() {
		return new int[] { R.id.lanvotec_topic_addbutton,R.id.lanvotec_topic_addbutton_donothing };
	}

	@Override
	public void onBoundClick(View view) {
	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void handleNotification(NotificationEvent evt) {
		super.handleNotification(evt);
		if(evt.matchesName("kt.scrolltop")){
			// The event object is expected to be a Boolean: true shows the tab strip, false hides
			// it.
			boolean scrollInTop = (Boolean)evt.obj;
			if(scrollInTop){
				tabView.setVisibility(View.VISIBLE);
			} else {
				tabView.setVisibility(View.GONE);
			}
		}
		
	}

	@Override
	protected boolean isFullScreen() {
		return true;
	}

	/**
	 * 显示快捷操作选项
	 */
	private void showDisplayModeMenu() {
		// Anchored at the title bar with offsetX equal to its width and right-top gravity, so the
		// menu opens from the bar's right edge.
		MenuPopup.MenuParams menuParams = new MenuPopup.MenuParams();
		menuParams.anchorView = getTitleBar();
		menuParams.offsetX = menuParams.anchorView.getWidth();
		menuParams.gravity = (Gravity.RIGHT | Gravity.TOP);
		int style = 0;
		menuParams.style = style;

		menuParams.menu = new CountryAdapter(getPageContext());

		((Activity) getPageContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_community, menuParams.menu);
		// The item for the read mode already in effect is removed, so the menu offers only a
		// switch to the other mode.
		if(KTSharedProps.readMode == KTSharedProps.MODE_SUMMARY){
			menuParams.menu.removeItem(R.id.kt_menu_summary);
		}else if(KTSharedProps.readMode == KTSharedProps.MODE_FULL_TEXT){
			menuParams.menu.removeItem(R.id.kt_menu_full_text);
		}
		menuParams.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {

			@Override
			public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem menuItem) {
				// Saves the chosen mode under "kt_community_read_model" and into the shared
				// KTSharedProps.readMode; any other item id saves nothing but still applies the
				// editor and posts the display-mode event.
				int id = menuItem.getItemId();
				SharedPreferences.Editor editor = PrefStore.edit(getPageContext());
				if(id == R.id.kt_menu_summary){
					editor.putInt("kt_community_read_model", KTSharedProps.MODE_SUMMARY);
					KTSharedProps.readMode = KTSharedProps.MODE_SUMMARY;
				}else if(id == R.id.kt_menu_full_text){
					editor.putInt("kt_community_read_model", KTSharedProps.MODE_FULL_TEXT);
					KTSharedProps.readMode = KTSharedProps.MODE_FULL_TEXT;
				}
				PrefStore.apply(editor);
				NotificationCenter.postNotification(new NotificationEvent("kt.topiclistdisplaymodechange"));
				
			}
			@Override
			public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {
			}
		};
		Activity activity =(Activity) SdkCore.getAppContext();
		// The anchor rectangle is computed before the popup is shown, since showMenu positions
		// from menuParams.
		computeAnchorRect(menuParams);
		MenuPopup.showMenu(activity,menuParams);
	}
	
}
