/*
 * Shows one inbox message with icon, title, text, relative time and an optional action button, and
 * turns taps into listener codes. getActionType maps message.type, and for notifications whether a
 * download URL is present, to a number. bindHolder uses that number to show or hide the action
 * button and label it, and the action click handler uses it to choose the code sent. Long text is
 * cut to 10 lines until the user taps the more button, which stores handled and displayMode on the
 * message so later binds keep it expanded. Event 1 marks a reward claimed by setting status to "2"
 * and refreshing the adapter.
 */
package com.elmetia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.EmojiInputListener;
import com.elmetia.core.helper.ThrottledClickListener;
import com.elmetia.image.ImageLoader;
import com.elmetia.model.PushMessage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.tools.Tools;
import com.elmetia.widget.PressDimListener;

/**
 * 信箱列表适配器
 */
public class MsgBoxAdapter extends ListItem
{
	static class ViewHolder
    {
		View itemView;
		ImageView icon;
		TextView title;
		TextView content;
		TextView time;
		TextView action;
		TextView moreButton;
    }

    /**
     * Read by bind, the click handlers and onEvent, and set to null by release.
     */
    protected PushMessage message;

    public MsgBoxAdapter(EmojiInputListener listener, PushMessage message)
    {
        setInputListener((EmojiInputListener) listener);

        this.message = message;
        
        ownedLifecycle = new ImageLoader(this, BitmapCaches.getThumbCache());
        ownedLifecycle.setPlaceholderResId(R.drawable.lanvotec_default_icon_app);
    }

    /**
     * A reused view is kept only if its tag is this class's holder; a null tag already fails the
     * instanceof check.
     */
    protected boolean isViewTagValid(Object tag)
    {
        return (tag != null) && (tag instanceof ViewHolder);
    }

    public Keyed getModel()
    {
        return message;
    }

    protected int getLayoutId()
    {
        return R.layout.lanvotec_adapter_item_msgbox;
    }

    protected Object createHolder(View parent)
    {
        return findViews(parent);
    }

    protected ViewHolder findViews(View rootView)
    {
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) rootView.findViewById(R.id.kt_item_icon);
        holder.title = (TextView) rootView.findViewById(R.id.kt_item_title);
        holder.content = (TextView) rootView.findViewById(R.id.kt_item_content);
        holder.time = (TextView) rootView.findViewById(R.id.kt_item_time);
        holder.action = (TextView) rootView.findViewById(R.id.kt_action);

        holder.moreButton = (TextView) rootView.findViewById(R.id.lanvotec_msgbox_more_textview);

        holder.itemView = rootView;
        
        return holder;
    }

    protected void afterBind(Object holder)
    {
        final ViewHolder vh = (ViewHolder) holder;
        if(vh != null)
        {
            vh.action.setOnClickListener(new ThrottledClickListener()
            {
            	@Override
				public void onSafeClick(View v)
                {
                    // Maps action type to listener code: 1 gives 4, 2 and 3 give 3, 4 gives 5, 5
                    // gives 7, 6 gives 8; type 0 sends nothing, and its button is hidden anyway.
                    switch(getActionType())
                    {
                        case 1:
                            notifyListener(4, message);
                            break;
                        case 2:
                        case 3:
                            notifyListener(3, message);
                            break;
                        case 4:
                            notifyListener(5, message);
                            break;
                        case 5:
                            notifyListener(7, message);
                            break;
                        case 6:
                            notifyListener(8, message);
                            break;
                    }
                }
            });

            vh.action.setOnTouchListener(new PressDimListener());
            
            vh.icon.setOnClickListener(new ThrottledClickListener()
            {
            	@Override
				public void onSafeClick(View arg0)
                {
                    notifyListener(0, message);
                }
            });
            
            vh.itemView.setOnLongClickListener(new View.OnLongClickListener()
            {
                public boolean onLongClick(View v)
                {
                    notifyListener(6, message);
                    // Returning false leaves the long press unconsumed after code 6 is sent.
                    return false;
                }
            });

            // The line count is only known after layout, so the check runs in the next pre-draw
            // pass, and the listener removes itself first so it runs once per afterBind.
            vh.content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                public boolean onPreDraw()
                {   
                	Log.v("", "OnPreDrawListener.onPreDraw");   	
                    vh.content.getViewTreeObserver().removeOnPreDrawListener(this);

                    if(message == null)
                    {
                        return true;
                    }

                    vh.content.getWidth();

                    // 获取行数
                    int lines = vh.content.getLineCount();

                    vh.content.getPaint().measureText(vh.content.getText().toString());

                    // The button shows for an unexpanded message whose laid-out text reaches 10
                    // lines; with 12 lines it shows, with 9 it stays hidden.
                    if(!message.handled && lines >= 10)
                    {
                        vh.moreButton.setVisibility(View.VISIBLE);
                        vh.moreButton.setOnClickListener(new ThrottledClickListener()
                        {
                            @Override
                            public void onSafeClick(View v)
                            {
                                if(vh.moreButton.getVisibility() == View.VISIBLE)
                                {
                                    // Expanding removes the line cap and stores Integer.MAX_VALUE
                                    // in displayMode, which bindHolder passes to setMaxLines for
                                    // handled messages.
                                    vh.content.setMaxLines(Integer.MAX_VALUE);
                                    vh.moreButton.setVisibility(View.GONE);
                                    message.handled = true;
                                    message.displayMode = Integer.MAX_VALUE;
                                }
                            }
                        });
                    }
                    else
                    {
                        vh.moreButton.setVisibility(View.GONE);
                    }


                    // Returning true lets the current draw pass go ahead.
                    return true;
                }
            });
        }
    }

    protected void bindHolder(Object holder, boolean isScrolling)
    {
        ViewHolder vh = (ViewHolder) holder;

        if(this.message == null || vh == null)
        {
            return;
        }

        Context ctx = SdkCore.getAppContext();

        if(TextUtils.isEmpty(this.message.iconUrl))
        {
            vh.icon.setVisibility(View.GONE);
        }
        else
        {
            // The icon is requested at 120 by 120; with no URL the icon is hidden rather than
            // shown as a placeholder.
            ownedLifecycle.load(CommonUtils.appendImageSize(this.message.iconUrl, 120, 120), vh.icon, !isScrolling);
            vh.icon.setVisibility(View.VISIBLE);
        }

        vh.title.setText(this.message.title + "");
        
        // Full-width characters in the content are converted to half-width before display.
        vh.content.setText(this.toHalfWidth(this.message.content) + "");
        
        // Title, content and time are enabled only when status is "0". status must be non-null
        // because equals is called on it.
        boolean enabled = this.message.status.equals("0");
        vh.title.setEnabled(enabled);
        vh.content.setEnabled(enabled);
        
        // createTime is scaled by a long 1000, so a value such as 3000000 becomes 3000000000
        // without int overflow.
        vh.time.setText(Tools.formatTimeAgo(ctx, message.createTime * 1000L) + "");
        vh.time.setEnabled(enabled);

        // Unexpanded messages are capped at 10 lines and expanded ones use the stored displayMode.
        // The more button starts hidden either way and only the pre-draw check in afterBind shows
        // it.
        if(!this.message.handled)
        {
            vh.content.setMaxLines(10);
            vh.moreButton.setVisibility(View.GONE);
        }
        else
        {
            vh.content.setMaxLines(this.message.displayMode);
            vh.moreButton.setVisibility(View.GONE);
        }

        int actionType = this.getActionType();
        if(actionType != 0)
        {
            vh.action.setVisibility(View.VISIBLE);
            vh.action.setEnabled(true);
        }
        else
        {
            vh.action.setVisibility(View.GONE);
        }

        // 信箱提醒
        switch(actionType)
        {
            case 1: // 领取奖励红包
            {
                // A reward whose status is "2" shows the claimed label with the button disabled;
                // any other status shows the claim label.
                boolean claimed = "2".equals(message.status);
                vh.action.setEnabled(!claimed);
                vh.action.setText(claimed ? R.string.kt_claimed : R.string.kt_claim);
                break;
            }
            default:
            {
            	vh.action.setText(R.string.kt_go);
                break;
            }
        }
    }
    
    /**
     * Each comparison puts the constant first, so a null type falls through to 0 instead of
     * throwing.
     */
    private int getActionType()
    {
    	if ("reward".equals(message.type))
        {
            return 1;
        }
    	else if("notification".equals(message.type))
        {
            // A notification without a download URL gets type 0, which hides the action button.
            if (TextUtils.isEmpty(message.downloadUrl))
            {
                return 0;
            }
            else
            {
                return 2;
            }
        }
    	else if ("invite".equals(message.type))
        {
            return 3;
        }
    	else if ("deeplink".equals(message.type))
    	{	// 跳转到 URL 或 Scheme 界面
            return 4;
        }
    	else if ("gotopic".equals(message.type))
        {	// 跳转到话题
            return 5;
        }
    	else if ("gocollection".equals(message.type))
        {	// 跳转到主题汇主页
            return 6;
        }
    	
    	return 0;
    }
    
    private void markClaimed()
    {
    	message.status = "2";
        // Refreshes the whole adapter rather than only this row; getAdapter must be non-null here.
        getAdapter().notifyChanged();
    }
    
    /**
     * Maps the ideographic space U+3000 to an ASCII space, and each character from U+FF01 to
     * U+FF5E to its ASCII form by subtracting 0xFEE0. For example, U+FF21 becomes U+0041 'A'. All
     * other characters are kept, and eString must be non-null.
     */
    public String toHalfWidth(String eString)
    {
        char[] c = eString.toCharArray();
        for (int i = 0; i < c.length; i++)
        {
            if (c[i] == 12288){
                // 全角空格为12288，半角空格为32
                c[i] = (char) 32;
            }else if (c[i] > 0xff00 && c[i] < 0xff5f){
                // 其他符号都转换为半角
                c[i] = (char) (c[i] - 0xfee0);
            }
        }
        return new String(c);
    }

    // 有新事件送达
    public void onEvent(int event, int msg, Object data)
    {
    	// Only event 1 is handled; it marks the reward claimed and redraws.
    	switch (event) {
		case 1:
			markClaimed();
			break;

		default:
			break;
		}
    }

    public void release()
    {
        message = null;
        super.release();
    }

    @Override
    public String getKey()
    {
        // The key is the numeric message id as a string.
        return String.valueOf(message.msgId);
    }
}
