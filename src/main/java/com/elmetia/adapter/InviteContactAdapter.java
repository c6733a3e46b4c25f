/*
 * Shows one phone contact in an invite list with its name, number and a status button, and reports
 * button taps to the listener set in the constructor. bindHolder picks the button's text and
 * colors from contact.matchStatus and contact.requested. afterBind's click handler reads the same
 * two fields to decide whether to send code 0, code 1 or nothing. When onEvent receives event 2
 * with a new ContactInfo, it replaces the contact and asks the owning adapter to redraw just this
 * row, so the button reflects the new fields.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.model.ContactInfo;
import com.elmetia.sdk.R;

@SuppressLint("NewApi")
public class InviteContactAdapter extends ListItem
{
	/**
	 * Replaced by onEvent event 2 and set to null by release.
	 */
	public ContactInfo contact;
	
	static class ViewHolder
	{
		View itemView;
		TextView title;
		TextView content;
		TextView statusText;
		View statusLayout;
	}
	
	/**
	 * invited is accepted but not stored. The row's state comes only from contact.matchStatus and
	 * contact.requested.
	 */
	public InviteContactAdapter(EmojiInputListener listener,
								ContactInfo contact,
								boolean invited)
	{
		setInputListener((EmojiInputListener) listener);
		this.contact = contact;
	}
	
	public Keyed getModel()
	{
		return this.contact;
	}
	
	public String getKey()
	{
		// The key is the contact's user id, so both contact and contact.user must be non-null when
		// this is called.
		return this.contact.user.userId;
	}
	
	protected void afterBind(Object holder)
	{
		ViewHolder vh = (ViewHolder) holder;
		
		// The handler reads the contact field at click time, so a contact swapped in by onEvent is
		// the one reported.
		vh.statusLayout.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onSafeClick(View v)
			{
	            // 0: invite the contact, 1: add the contact as a friend
	            if(contact.matchStatus == 0)
	            {
	            	notifyListener(0, contact);
	            }
	            else
	            {
	                // After a friend request has been sent, taps do nothing until onEvent supplies
	                // a contact whose requested flag is false.
	                if(!contact.requested)
	                {
	                	notifyListener(1, contact);
	                }
	            }
			}
		});
	}
	
	protected int getLayoutId()
	{
		return R.layout.lanvotec_adapter_item_invite_contacts;
	}
	
	protected ViewHolder findViews(View itemView)
	{
		ViewHolder vh = new ViewHolder();
		
		vh.title = (TextView) itemView.findViewById(R.id.kt_item_title);
		vh.content = (TextView) itemView.findViewById(R.id.kt_item_content);
		vh.statusText = (TextView)itemView.findViewById(R.id.lanvotec_invite_contact_status);
		vh.statusLayout = itemView.findViewById(R.id.lanvotec_invite_contact_status_layout);
		vh.itemView = itemView;

		return vh;
	}
	
	protected Object createHolder(View itemView)
	{
		return findViews(itemView);
	}
	
	protected void bindHolder(Object holder, boolean isScrolling)
	{	
		// Nothing is drawn once release has cleared the contact or when no holder is given.
		if(this.contact == null || holder == null)
        {
            return;
        }
		
		ViewHolder vh = (ViewHolder) holder;
        vh.title.setText(this.contact.name);
        vh.content.setText(this.contact.phoneNumber);
        
        // Status 0 shows Invite on white. Any other status shows Add until contact.requested is true,
        // then Invited on gray.
        if(this.contact.matchStatus == 0)
        {
            vh.statusText.setText(SdkCore.getAppContext().getString(R.string.kt_invite));
            vh.statusText.setBackgroundDrawable(SdkCore.getAppContext().getResources().getDrawable(R.drawable.lanvotec_colorbg_white));
            vh.statusText.setTextColor(SdkCore.getAppContext().getResources().getColor(R.color.kt_theme_color));
        }
        else
        {
            if(this.contact.requested)
            {
            	vh.statusText.setText(SdkCore.getAppContext().getString(R.string.kt_invited));
            	vh.statusText.setBackgroundDrawable(SdkCore.getAppContext().getResources().getDrawable(R.drawable.lanvotec_colorbg_gray));
            	vh.statusText.setTextColor(SdkCore.getAppContext().getResources().getColor(R.color.lanvotec_base_color_white));
            }
            else
            {
            	vh.statusText.setText(SdkCore.getAppContext().getString(R.string.kt_add));
            	vh.statusText.setBackgroundDrawable(SdkCore.getAppContext().getResources().getDrawable(R.drawable.lanvotec_colorbg_white));
            	vh.statusText.setTextColor(SdkCore.getAppContext().getResources().getColor(R.color.kt_theme_color));
            }
        }
	}

	public void onEvent(int event, int msg, Object data)
	{
		switch(event)
		{
		// Event 2 carries the replacement ContactInfo as data; the cast throws ClassCastException
		// if data has any other type.
		case 2:
			this.contact = (ContactInfo) data;
			notifyUpdate();
			break;
		default:
			break;
		}
	}
	
	private void notifyUpdate()
	{
		// When getAdapter returns null the refresh is skipped; otherwise notifyItemChanged redraws
		// only the row at getPosition.
		if (getAdapter() != null)
		{
			getAdapter().notifyItemChanged(getPosition());
		}
	}

	public void release()
	{
		// The contact is cleared before the base release runs.
		this.contact = null;
		super.release();
	}	

}
