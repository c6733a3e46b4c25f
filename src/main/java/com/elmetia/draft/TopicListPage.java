/*
 * Serves as an abstract base for pull-to-refresh topic list pages built on a ListView.
 * Notifications about topics and replies update the matching row in place, remove it, or reload
 * the whole list. Rows report user actions as numeric event codes to onItemEvent, which opens a
 * row menu, profile, reply or edit pages, or calls TopicActions. Rows are found by their tag,
 * usually the topic id as a string, so both paths depend on the rows being tagged that way.
 */
package com.elmetia.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.lanvotec.net.NetUtils;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.core.helper.PullListPage;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Reply;
import com.elmetia.model.Topic;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.TopicDraftManager;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.widget.menu.CountryAdapter;

import java.util.HashMap;

/**
 * The page for showing topic list
 */
public abstract class TopicListPage extends PullListPage  implements EmojiInputListener
{
	/**
	 * Looked up in createView, so it is set before onViewCreated binds it and before any
	 * notification arrives.
	 */
	protected ListView listView;

	public TopicListPage(Context context, Intent intent,HashMap<String, Object> richParams)
	{
		super(context, intent,richParams);
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_topic_layout;
		config.pageType = 1;
	}

	/**
	 * Every name here is delivered to handleNotification; a name without a branch there is handled
	 * only by the base class.
	 */
	@Override
	protected String[] getEventNames() {
		return new String[]{"kt.deletedtopic", //
			"kt.createdtopic", //
			"kt.login.cancel", //
			"kt.createdreply", //
			"kt.deletedreply", //
			"kt.toppedtopics.read", //
			"kt.scrollup", // 
			"kt.scrolldown", //
			"kt.favoritedtopic", //
			"kt.unfavoritedtopic", //
			"kt.likedtopic", //
			"kt.unlikedtopic", //
			"kt.reportedtopic" ,//
			"kt.reportedreply", //
			"kt.toptopicchange", //
			"kt.locktopicchange", //
			"kt.highlighttopicchange", //
			"kt.unhighlighttopicchange" //
		};
	}

	@Override
	protected View createView(Context context) {
		View contentView = super.createView(context);
		listView = (ListView) contentView.findViewById(R.id.lanvotec_topic_listview);
		return contentView;
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);

		bindList(listView);
	}

	@Override
	public void handleNotification(final NotificationEvent evt) {
		super.handleNotification(evt);


		// A deletion or a new topic reloads the whole list instead of changing a single row.
		if(evt.matchesName("kt.deletedtopic") || evt.matchesName("kt.createdtopic")){
			// a topic was deleted, reload the list.
			setReloadPending(true);
			// The reload-pending flag is set before reloadItems.
			reloadItems();
		}else if(evt.matchesName("kt.deletedreply")){
			// Reply deletions and reports pass event 3 with the reply id to the topic's row, then
			// rebind the row so its view shows the change.
			Reply reply = (Reply) evt.obj;
			final ListItem item = PageUtils.findItemByTag(listView, String.valueOf(reply.topicId));

			if(item != null){
				item.onEvent(3, 0, reply.replyId);
				item.bindAdapterView(listView);
			}
		}else if(evt.matchesName("kt.login.cancel")){

		}else if(evt.matchesName("kt.unfavoritedtopic") || evt.matchesName("kt.favoritedtopic")){
			Topic topic = (Topic)evt.obj;

			// Favorite and like changes send codes 2 and 1 with no data to the row, which updates
			// itself before being rebound.
			final ListItem item = PageUtils.findItemByTag(listView, String.valueOf(topic.topicId));
			if(item != null){
				item.onEvent(2, 0, null);
				item.bindAdapterView(listView);
			}
		}else if(evt.matchesName("kt.likedtopic") || evt.matchesName("kt.unlikedtopic")){
			Topic topic = (Topic)evt.obj;
			final ListItem item = PageUtils.findItemByTag(listView, String.valueOf(topic.topicId));
			if(item != null){
				item.onEvent(1, 0, null);
				item.bindAdapterView(listView);
			}
		}else if(evt.matchesName("kt.reportedtopic")){
			Topic topic = (Topic)evt.obj;
			final ListItem item = PageUtils.findItemByTag(listView, topic.getKey());
			if(item != null){
				// A reported topic's row is found by topic.getKey() rather than the id, removed
				// from the adapter, and the adapter is notified.
				ItemAdapter adapter = (ItemAdapter)ItemAdapter.ofView(listView);
				adapter.removeItem(item);
				adapter.notifyChanged();
			}
			// Cached topic request responses are dropped even when no row was found.
			NetUtils.removeByPrefix(TopicRequests.getCachePrefix());
		}else if (evt.matchesName("kt.reportedreply")) {
			Reply reply = (Reply) evt.obj;
			final ListItem item = PageUtils.findItemByTag(listView, String.valueOf(reply.topicId));
			if(item != null){
				item.onEvent(3, 0, reply.replyId);
				item.bindAdapterView(listView);
			}
		}else if(evt.matchesName("kt.locktopicchange")){
			Topic t = (Topic)evt.obj;
			final ListItem item = PageUtils.findItemByTag(listView, String.valueOf(t.topicId));
			if(item != null){
				// Lock and highlight changes copy just that one flag from the event's topic onto
				// the row's own model before rebinding.
				Topic topic = (Topic)item.getModel();
				topic.locked = t.locked;
				item.bindAdapterView(listView);
			}
		}else if(evt.matchesName("kt.toptopicchange")){
		}else if(evt.matchesName("kt.highlighttopicchange") || evt.matchesName("kt.unhighlighttopicchange")){
			Topic t = (Topic)evt.obj;
			final ListItem item = PageUtils.findItemByTag(listView, String.valueOf(t.topicId));
			if(item != null){
				Topic topic = (Topic)item.getModel();
				topic.highlighted = t.highlighted;
				item.bindAdapterView(listView);
			}
		}
	}

	/**
	 * Event codes come from the rows, and data holds a Topic for most codes, a user for 0, and an
	 * image string for 50.
	 */
	@Override
	public void onItemEvent(final ListItem item, int event, Object data){
		switch(event){		
		case 10:
			// The menu anchors to the row's kt_item_menu view, so event 10 needs the row to be
			// visible in the list.
			final View view = PageUtils.findViewForItem(listView, item).findViewById(R.id.kt_item_menu);
			final Topic topic = (Topic)data;
			MenuPopup.MenuParams menuParams = new MenuPopup.MenuParams();
			menuParams.anchorView = view;
			menuParams.gravity = (Gravity.RIGHT | Gravity.TOP);
			menuParams.menu = new CountryAdapter(getPageContext());

			((Activity)getPageContext()).getMenuInflater().inflate(R.menu.lanvotec_menu_topic, menuParams.menu);

			// Delete stays only for the topic's creator.
			if(!topic.creator.isCurrentUser()){
				menuParams.menu.removeItem(R.id.kt_menu_delete);
			}

			//keep the manage button only for logged-in users with a role
			if(LoginManager.getCurrentUser() == null){
				menuParams.menu.removeItem(R.id.kt_menu_manage);
			}else{
				// A logged-in user whose PermissionModel.role is 0 also loses the manage item.
				int myPermission = PermissionModel.role;
				if(myPermission == 0){
					menuParams.menu.removeItem(R.id.kt_menu_manage);
				}
			}

			menuParams.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {

				@Override
				public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem menuItem) {
					int id = menuItem.getItemId();
					if(id == R.id.kt_menu_report){
						TopicActions.reportTopic(getPageContext(), (Topic)data, TopicListPage.this);
					}else if(id == R.id.kt_menu_delete){
						TopicActions.deleteTopic(getPageContext(), topic, TopicListPage.this);
					}else if (id == R.id.kt_menu_manage) {
						//跳转管理页面
						HashMap<String, Object> richParams = new HashMap<String, Object>();
						// The manage page gets the topic as "model" and type 1, plus this page's
						// name as source.
						richParams.put("model", topic);
						richParams.put("type", 1);
						Intent intent = new Intent();
						intent.putExtra("pageSource",getPageConfig().pageName);
						ManageReplyPage ManageReplyPage = new ManageReplyPage(getPageContext(), intent, richParams);
						presentPage(getPageContext(), ManageReplyPage);
					}
				}

				@Override
				public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {

				}
			};
			showMenu(menuParams);
			break;
		// Codes 11 and 110 both forward event 4 to the row, together with its current view.
		case 11:
			item.onEvent(4, 0, PageUtils.findViewForItem(listView, item));
			break;
		case 0:
			PageUtils.openUserProfile(this, data);
			break;
		case 1: {

			// Opens the topic's reply page, marked as coming from a topic list.
			Intent intent = new Intent();
			intent.putExtra("from_topic_list", true);
			intent.putExtra("pageSource",getPageConfig().pageName);

			HashMap<String,Object> richParams = new HashMap<String, Object>();
			richParams.put("model", data);

			TopicReplyPage topicReplyPage = new TopicReplyPage(getPageContext(),intent, richParams);
			presentPage(getPageContext(), topicReplyPage);
			break;
		}
		case 4:
			TopicActions.favoriteTopic(getPageContext(), (Topic)data, this);
			break;
		case 5:
			TopicActions.unfavoriteTopic(getPageContext(), (Topic)data, this);
			break;
		case 6:
			TopicActions.likeTopic(getPageContext(), (Topic) data, this);
			break;
		case 7:
			TopicActions.unlikeTopic(getPageContext(), (Topic) data, this);
			break;
		case 3: {
			Intent intent = new Intent();
			intent.putExtra("pageSource",getPageConfig().pageName);
			// Shows no reply editor unless ensureLoggedInWithIntent returns true, and none for a
			// locked topic, which gets a toast.
			if(PageUtils.ensureLoggedInWithIntent(this, intent)){
				if(((Topic)data).locked){
					CommonUtils.showToast(R.string.kt_tip_reply_locked);
					return;
				}
				// The created-reply observer is added only once the editor is about to open, so
				// the page hears about a reply posted from it.
				NotificationCenter.addObserver(this, "kt.createdreply");
				Context context = getPageContext();
				HashMap<String,Object> richParams = new HashMap<String, Object>();
				richParams.put("draft", TopicDraftManager.createOriginalTopicDraft(getPageContext(), (Topic)data));
				presentPage(context, new DraftEditPage(context, intent, richParams));
			}
			break;
		}
		case 50:
			// The string in data is passed to the image preview together with the list.
			TopicActions.previewImage((String)data, listView, this,true);
			break;
		case 110:
			item.onEvent(4, 0, PageUtils.findViewForItem(listView, item));
			break;
		default:
			break;
		}
	}

	/**
	 * Only the topic ListView is bound to an adapter.
	 */
	@Override
	public int[] getBindAdapterIds() {
		return new int[]{R.id.lanvotec_topic_listview};
	}

	@Override
	protected ListView getListView() {
		return listView;
	}

	/**
	 * Two footer strings for the base list page, one for no more topics and one for no topics yet.
	 */
	@Override
	protected int[] getFooterTexts() {
		return new int[] {
				R.string.kt_no_more_topic,
				R.string.kt_no_topic_yet
		};
	}

}
