/*
 * Builds a read-only list of accounts passed in by the caller. The title bar has a close button.
 * onViewCreated wraps each account in an AccountItem and hands the rows to an ItemAdapter on the
 * layout's list, then shows the content. Each AccountItem binds one row: an avatar fetched through
 * its own ImageLoader, then the nickname and the username.
 */
package com.elmetia.core.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.JsonModel;
import com.elmetia.model.UserModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the player's accounts that AccountApi.getAccountInfo fetched (PageUtils.requestAccountInfo):
 * one row per account with its avatar, nickname and username.
 */
public class AccountListPage extends BasePage {
	/**
	 * May be null. The page then shows an empty list rather than failing.
	 */
	private ArrayList<JsonModel> accounts;

	public AccountListPage(Context context, ArrayList<JsonModel> accounts, HashMap<String, Object> params) {
		super(context, null, params);
		this.accounts = accounts;
	}

	@Override
	protected void configure(PageConfig config) {
		super.configure(config);
		config.layoutId = R.layout.lanvotec_account_list;
		config.pageName = "account_list";
		config.trackPageView = true;
	}

	@Override
	protected View createTitleBar(Context context) {
		TitleBarBuilder.TitleBarConfig config = new TitleBarBuilder.TitleBarConfig();
		config.showCloseButton = true;
		config.title = context.getString(R.string.kt_account_list);
		return TitleBarBuilder.createTitleBar(context, this, config);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(R.id.lanvotec_account_list);
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		// A null account list leaves items empty, so the adapter gets zero rows and the page still
		// reaches showContent.
		if (accounts != null) {
			for (JsonModel account : accounts) {
				// Every element must be a UserModel, since the element is cast to it here.
				items.add(new AccountItem((UserModel) account));
			}
		}
		listView.setAdapter(new ItemAdapter(getPageContext(), listView, items));
		showContent();
	}

	@Override
	protected int[] getBindAdapterIds() {
		return new int[]{R.id.lanvotec_account_list};
	}

	/**
	 * One account: avatar, nickname and username.
	 */
	static class AccountItem extends ListItem {
		private UserModel user;

		static class ViewHolder {
			ImageView avatar;
			TextView title;
			TextView subtitle;
		}

		AccountItem(UserModel user) {
			this.user = user;
			// Each row gets its own ImageLoader over the shared thumbnail cache. The placeholder
			// head icon stays in the avatar view until the image arrives.
			ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
			ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.lanvotec_account_list_item;
		}

		@Override
		protected Object createHolder(View view) {
			ViewHolder holder = new ViewHolder();
			holder.avatar = (ImageView) view.findViewById(R.id.kt_item_avatar);
			holder.title = (TextView) view.findViewById(R.id.kt_item_title);
			holder.subtitle = (TextView) view.findViewById(R.id.kt_item_subtitle);
			return holder;
		}

		@Override
		protected void bindHolder(Object obj, boolean scrolling) {
			ViewHolder holder = (ViewHolder) obj;
			// A null or empty headUrl skips loading and sets the default head icon directly. The
			// avatar view therefore always gets an image on every bind.
			if (!TextUtils.isEmpty(user.headUrl)) {
				// The URL asks the server for a square image, iconSizeLarge on both sides.
				ownedLifecycle.load(CommonUtils.appendImageSize(user.headUrl, AppConfig.iconSizeLarge, AppConfig.iconSizeLarge),
						holder.avatar);
			} else {
				holder.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
			}
			holder.title.setText(user.nickname);
			holder.subtitle.setText(user.username);
		}

		@Override
		public Keyed getModel() {
			return user;
		}

		@Override
		public String getKey() {
			return user.userId;
		}
	}
}
