/*
 * Shows one video signature style as a selectable tile. bindView inflates a new view on every call
 * and then runs findViews, bindHolder and afterBind on it in that order. bindHolder shows only the
 * title for a style named default or one with no view. Otherwise it shows a preview built from the
 * style's bitmaps with the current user's avatar. It then draws the check mark and the background
 * from the selected flag that onEvent sets.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.video.ui.VideoSignature;
import com.elmetia.video.ui.VideoSignatureHelper;
import com.elmetia.widget.KTMaskableImageView;

public class VideoSignatureItem extends ListItem {

	public VideoSignatureItem(EmojiInputListener listener, VideoSignature model,Context context) {
		super();
		setInputListener(listener);
		this.model = model;
		ctx = context;
	}

	protected VideoSignature model;
	private boolean selected = false;
	private Context ctx;

	// Always inflates a fresh view instead of reusing convertView
	@Override
	public View bindView(View convertView, boolean scrolling) {
		// Inflating a fresh view means the convertView passed in is ignored and every bind does
		// the full view lookup.
		View view = LayoutInflater.from(SdkCore.getContext()).inflate(getLayoutId(), null);
		SignatureHolder holder = findViews(view);
		bindHolder(holder, scrolling);
		afterBind(holder);
		// Marks the item as bound itself, since this override does not call the base bindView.
		bound = true;
		return view;
	}

	@Override
	public Keyed getModel() {
		return model;
	}

	public String getKey() {
		// Keyed by style name, so it needs a non-null model.
		return this.model.getName();
	}

	static class SignatureHolder{
		View root;
		ViewGroup container;
		ImageView nicknameBg;
		KTMaskableImageView avatar;
		ImageView avatarFg;
		TextView title;
		ImageView check;
	}
	
	protected SignatureHolder findViews(View view) {
		SignatureHolder holder = new SignatureHolder();
		holder.root = view.findViewById(R.id.kt_video_siginature_model_layout);
		
		holder.container = (ViewGroup) view.findViewById(R.id.kt_create_topic_video_signature_layout);
		// The log line reads the style name, so findViews also needs the model set.
		KTLog.d("KTVideoSignatureItem", "SignatureItem findSubView "+model.getName()+","+view);

		holder.nicknameBg = (ImageView) view.findViewById(R.id.kt_create_topic_video_signature_nickname_bg);
		holder.avatar = (KTMaskableImageView) view.findViewById(R.id.kt_create_topic_video_signature_avatar);
		holder.avatarFg = (ImageView) view.findViewById(R.id.kt_create_topic_video_signature_avatar_fg);
		holder.title = (TextView) view.findViewById(R.id.kt_create_topic_video_signature_title);
		holder.check = (ImageView) view.findViewById(R.id.kt_video_signature_check);

		return holder;
	}

	@Override
	protected void bindHolder(Object holder, boolean scrolling){
		SignatureHolder sigholder = (SignatureHolder) holder;

		// A missing view or the name default shows only the title. getName() must not return null
		// for this check.
		if(model.getView() == null || model.getName().equals("default")){
			KTLog.d("KTVideoSignatureItem", "SignatureItem no signature   "+model.getView()+","+model.getName());

			sigholder.container.setVisibility(View.GONE);
			sigholder.title.setVisibility(View.VISIBLE);
		}else{
			KTLog.d("KTVideoSignatureItem", "SignatureItem show signature  "+model.getView()+","+model.getName());

			sigholder.container.setVisibility(View.VISIBLE);
			sigholder.title.setVisibility(View.GONE);

			sigholder.nicknameBg.setImageBitmap(model.getNicknameBackgroundBitmap());
			sigholder.avatarFg.setImageBitmap(model.getPortraitBeforeBitmap());
			UserModel user = LoginManager.getCurrentUser();
			// The current logged-in user and the style's portrait mask bitmap are handed to the
			// helper to fill the avatar view.
			VideoSignatureHelper.loadAvatar(ctx, user,sigholder.avatar,model.getPortraitMaskBitmap());
		}
		// Selection is read at bind time, so a change made by onEvent shows only when the view is
		// bound again.
		sigholder.check.setSelected(selected);
		if(selected){
			sigholder.check.setVisibility(View.VISIBLE);
			sigholder.root.setBackgroundResource(R.drawable.kt_video_background_corners_rect);
		}else {
			sigholder.check.setVisibility(View.GONE);
			sigholder.root.setBackgroundResource(R.drawable.kt_video_top_signature_background);
		}
	}
	
	public void release() {
		if(model != null){
			// The model is flagged hidden before the reference is cleared. The null check lets
			// release() run twice.
			model.setHidden(true);
		}
		model = null;
		super.release();
	}

	protected int getLayoutId() {
		return R.layout.kt_video_signature_category_layout;
	}

	@Override
	protected void afterBind(Object holder) {
	}

	@Override
	public void onEvent(int event, int action, Object extra) {
		// Code 2 selects and code 1 deselects; other codes are ignored.
		switch (event) {
			case 2:
				selected = true;
				break;
			case 1:
				selected = false;
				break;
			default:
				break;
		}
	}

	@Override
	protected Object createHolder(View view) {
		return findViews(view);
	}

}
