/*
 * Shows one user in a multi-select invite list with avatar, gender icon, nickname, username and a
 * check box. It tells the listener when the user is selected (code 0) or deselected (code 1), and
 * an avatar tap sends code 2 with the user model. invited holds the selection and locked marks a
 * user who has already been invited. onEvent sets locked on event 1; after that, bindHolder shows
 * the box checked and disabled with the invited label, and both click handlers ignore taps.
 * Tapping the row or the check box flips invited and the box together.
 */
package com.elmetia.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.UserModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.core.AppConfig;

/**
 * 邀请用户列表适配器
 */
public class InviteUserAdapter extends ListItem
{
    public UserModel contact;       //  用户实体
    /**
     * True while the row is selected; bindHolder resets it to false once the row is locked.
     */
    public boolean      invited;    //  是否已经邀请（选中）
    /**
     * Becomes true only through onEvent event 1; nothing in this class sets it back to false after
     * that.
     */
    private boolean locked;         //  是否已经邀请过

    static class ViewHolder
    {
    	View itemView;
    	
        ImageView avatar;           //  大头像
        TextView title;             //  名字
        TextView username;        // 用户名
        CheckBox checkBox;          //  可以选中的控件
        ImageView gender;          //  性别
        TextView status;            //  状态
    }

    public InviteUserAdapter(EmojiInputListener listener,
    		UserModel contact,
                             boolean invited)
    {
         setInputListener((EmojiInputListener) listener);
        this.contact = contact;
        
        BitmapCaches.getInstance();
        ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
        ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_head);
        
        this.invited = invited;
        // A row created already selected reports code 0 straight away, so the listener learns of
        // it without a tap.
        if(invited)
        {
        	notifyListener(0, this);
        }
    }

    public Keyed getModel()
    {
        return this.contact;
    }
    
    public String getKey()
	{
		return this.contact.userId;
	}

    protected int getLayoutId()
    {
        return R.layout.lanvotec_adapter_item_inviteuser;
    }

    protected ViewHolder findViews(View itemView)
    {
        ViewHolder vh = new ViewHolder();
        vh.avatar = (ImageView) itemView.findViewById(R.id.kt_item_avatar);
        vh.title = (TextView) itemView.findViewById(R.id.kt_item_title);
        vh.username = (TextView) itemView.findViewById(R.id.lanvotec_inviteuser_username);
        vh.checkBox = (CheckBox) itemView.findViewById(R.id.lanvotec_inviteuser_check);
        vh.gender = (ImageView) itemView.findViewById(R.id.lanvotec_inviteuser_gender);
        vh.status = (TextView) itemView.findViewById(R.id.lanvotec_inviteuser_status);
        vh.itemView = itemView;

        return vh;
    }

    protected Object createHolder(View itemView)
    {
        return findViews(itemView);
    }

    protected void bindHolder(Object holder, boolean isScrolling)
    {
    	ViewHolder vh = (ViewHolder) holder;
        
    	// A locked row is drawn checked but disabled, and invited is cleared so it no longer
    	// counts as selected by this row.
    	if(locked)
    	{
    		invited = false;
    		vh.checkBox.setChecked(true);
    		vh.checkBox.setEnabled(false);
    		vh.checkBox.setClickable(false);
    	}
    	else
    	{
    		// Each bind sets the box from invited, so a reused view shows this row's selection
    		// rather than the previous row's.
    		vh.checkBox.setChecked(this.invited);
    	}
        
        if(this.contact == null || holder == null)
        {
            return;
        }
        
        if(!TextUtils.isEmpty(contact.headUrl))
        {
        	String  imageUrl = CommonUtils.appendImageSize(contact.headUrl, AppConfig.iconSizeSmall, AppConfig.iconSizeSmall);
        	ownedLifecycle.load(imageUrl, vh.avatar, !isScrolling);
        }
        else
        {
        	vh.avatar.setImageResource(R.drawable.lanvotec_default_icon_head);
        }
        
        if(this.contact.gender == 2)	//女性
        {
        	vh.gender.setImageResource(R.drawable.lanvotec_female);
        }
        else if(this.contact.gender == 1)	//男性
        {
        	vh.gender.setImageResource(R.drawable.lanvotec_male);
        }
        else
        {
        	// Any gender value other than 1 or 2 clears the image by passing resource id 0.
        	vh.gender.setImageResource(0);
        }
        
        vh.title.setText(this.contact.nickname);
        if(!TextUtils.isEmpty(this.contact.username))
        {
        	vh.username.setVisibility(View.VISIBLE);
        	// The text is the localized label, a tab and the username. An empty username hides the
        	// view with GONE, so it takes no space.
        	vh.username.setText(SdkCore.getAppContext().getString(R.string.kt_field_username) + "\t"
                    + this.contact.username);
        }
        else
        {
        	vh.username.setVisibility(View.GONE);
        }
        // A null text blanks the status for rows that are not locked.
        vh.status.setText(locked ? SdkCore.getAppContext().getString(R.string.kt_invited) : null);
    }

    protected void afterBind(Object holder)
    {
        final ViewHolder vh = (ViewHolder) holder;
        
        vh.avatar.setOnClickListener(new ThrottledClickListener()
        {
        	@Override
			public void onSafeClick(View v)
			{
				notifyListener(2, contact);
			}
        });

        // A locked row loses its row click listener; the check box listener set below is still
        // attached but returns at once while locked.
        if(this.locked)
        {
            vh.itemView.setOnClickListener(null);
        }
        else
        {
            // Re-enabling here undoes the disabled state that a reused view may carry from a
            // locked row.
            vh.checkBox.setEnabled(true);
            vh.checkBox.setClickable(true);
            locked = false;

            vh.itemView.setOnClickListener(new ThrottledClickListener()
            {
                @Override
                public void onSafeClick(View arg0)
                {
                    if(locked)
                    {
                        return;
                    }

                    vh.checkBox.setEnabled(true);
                    vh.checkBox.setClickable(true);

                    // The row handler decides from the box's checked state, the box handler from
                    // invited; both then set the box and invited to the same value.
                    if(vh.checkBox.isChecked())
                    {
                        vh.checkBox.setChecked(false);
                        invited = false;
                        notifyListener(1, InviteUserAdapter.this);
                    }
                    else
                    {

                        vh.checkBox.setChecked(true);
                        invited = true;
                        notifyListener(0, InviteUserAdapter.this);
                    }
                }
            });
        }

        vh.checkBox.setOnClickListener(new ThrottledClickListener()
        {
        	@Override
			public void onSafeClick(View v)
            {
                if(locked)
                {
                    return;
                }

                vh.checkBox.setEnabled(true);
                vh.checkBox.setClickable(true);

                // Decides from invited rather than from the box, whose state the tap itself may
                // already have changed, then sets both explicitly.
                if(invited)
                {
                    vh.checkBox.setChecked(false);
                    invited = false;
                    notifyListener(1, InviteUserAdapter.this);
                }
                else
                {
                    vh.checkBox.setChecked(true);
                    invited = true;
                    notifyListener(0, InviteUserAdapter.this);
                }
            }
        });
    }
    
    @Override
    public void onEvent(int event, int msg, Object data) {
    	// Only event 1 is handled, and it does not redraw, so the locked state appears at the next
    	// bind.
    	switch(event) {
    	case 1:
    		locked = true;
    		break;
    	default:
    		break;
    	}
    }
    
    public void release()
	{
		// The user is cleared before the base release runs.
		this.contact = null;
		super.release();
	}

}
