/*
 * Shows one reward as a row with a rounded icon, a name and an amount prefixed by "x". The
 * constructor puts a thumb-cache ImageLoader into the inherited ownedLifecycle field; its
 * showBitmap rounds each bitmap's corners before the normal display. bindHolder either loads the
 * icon through that loader or sets a fixed drawable when the icon is null or empty. getModel
 * returns null, and events sent to the item are ignored.
 */
package com.elmetia.adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.Keyed;
import com.elmetia.core.ListItem;
import com.elmetia.image.ImageLoader;
import com.elmetia.open.KTRewardItem;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

@SuppressLint("NewApi")
public class RewardItem extends ListItem {

    static class RewardItemHolder {
        ImageView icon;
        TextView name;
        TextView value;
    }

    public KTRewardItem reward;

    public RewardItem(KTRewardItem reward) {
        this.reward = reward;
        ownedLifecycle = new ImageLoader(this, BitmapCaches.getInstance().getThumbCache()) {
            @Override
            protected void showBitmap(View target, Bitmap bitmap, String url) {
                // Rounding happens at display time with 7.0f as the corner argument, so cached
                // bitmaps are rounded only as they are shown.
                super.showBitmap(
                        target, 
                        BitmapUtil.getRoundedCornerBitmap(bitmap, 7.0f), 
                        url
                        );
            }
        };
    }

    @Override
    public Keyed getModel() {
        return null;
    }

    @Override
    public String getKey() {
        // Every RewardItem returns the same single-space key, so the key never tells two rewards
        // apart.
        return " ";
    }

    protected RewardItemHolder createViewHolder(View v) {
        RewardItemHolder holder = new RewardItemHolder();
        holder.icon = (ImageView) v.findViewById(R.id.kt_item_icon);
        holder.name = (TextView) v.findViewById(R.id.kt_item_name);
        holder.value = (TextView) v.findViewById(R.id.kt_item_value);
        return holder;
    }

    @Override
    protected void bindHolder(Object holder0, boolean scrolling) {
        RewardItemHolder holder = (RewardItemHolder) holder0;
        // Null and empty icon strings both fall back to the drawable, and no load starts.
        if(reward.getIcon()==null||"".equals(reward.getIcon())){
            holder.icon.setImageResource(R.drawable.lanvotec_corner_bg_white_dx);
        }else{         
            ownedLifecycle.load(CommonUtils.appendImageSize(reward.getIcon(),AppConfig.iconSizeSmall,AppConfig.iconSizeSmall), holder.icon, !scrolling);
        }
        holder.name.setText(reward.getName());
        // The amount is joined as a string, so a value of 5 shows as "x5".
        holder.value.setText("x"+reward.getValue());
    }

    @Override
    protected void afterBind(Object holder0) {

    }

    @Override
    public void onEvent(int event, int position, Object data) {

    }

    @Override
    public void release() {
        reward = null;
        super.release();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lanvotec_adapter_item_redemption;
    }

    @Override
    protected Object createHolder(View v) {
        return createViewHolder(v);
    }

}
