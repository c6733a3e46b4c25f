/*
 * Shows one social platform's icon in a share list and turns a tap on it into a notification.
 * bindHolder asks KTSNS for the platform's localized medium icon by the platform's name. afterBind
 * attaches a throttled click listener that posts a kt.snslogin.request NotificationEvent, with
 * that same name as its obj, to NotificationCenter for its observers.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.plugin.sns.KTSNS;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.SnsInfo;
import com.elmetia.sdk.R;

public class ShareSnsItem extends ListItem {
	private SnsInfo sns;

	public ShareSnsItem(SnsInfo sns) {
		this.sns = sns;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.lanvotec_shareto_sns_item;
	}

	@Override
	protected Object createHolder(View v) {
		ShareSnsHolder holder = new ShareSnsHolder();
		holder.icon = (ImageView) v.findViewById(R.id.lanvotec_shareto_sns_item_icon);
		return holder;
	}

	@Override
	protected void bindHolder(Object obj, boolean isScrolling) {
		Context ctx = SdkCore.getAppContext();
		Drawable d = KTSNS.localizedIcon(ctx, sns.platform.getName(ctx), "medium", null);
		ShareSnsHolder holder = (ShareSnsHolder) obj;
		holder.icon.setImageDrawable(d);
	}

	@Override
	protected void afterBind(Object obj) {
		ShareSnsHolder holder = (ShareSnsHolder) obj;
		// A new listener is set on every bind, replacing the one an earlier bind left on a
		// recycled view. It reads sns only when the click happens.
		holder.icon.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onSafeClick(View v) {
				NotificationEvent event = new NotificationEvent("kt.snslogin.request");
				event.obj = sns.platform.getName(SdkCore.getAppContext());
				NotificationCenter.postNotification(event);
			}
		});
	}

	@Override
	public Keyed getModel() {
		return sns;
	}

	@Override
	public String getKey() {
		return sns.getKey();
	}

	/*
	 * ShareTo Sns Holder
	 */
	public static class ShareSnsHolder {
		ImageView icon;
	}
}
