/*
 * Holds one link range parsed from JSON and applies it to text. fromJSON fills type, start, end
 * and target. linkify checks them against the given text and adds a click span and a
 * theme-coloured span over [start, end). LinkClickSpan acts on the type when tapped. The span
 * keeps a reference to this RichLink, so later changes to its fields change what a click does.
 */
package com.elmetia.feed.cell;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lanvotec.util.KTLog;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.SdkCore;
import com.elmetia.core.helper.OverlayController;
import com.elmetia.draft.TopicActions;
import com.elmetia.model.JsonModel;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;

import org.json.JSONObject;

public class RichLink implements JsonModel {

    //1:url,2:deeplink,3:topic,4:reply,5:collection
    public int type;
    /**
     * start and end are character offsets, with end exclusive as setSpan expects.
     */
    public int start;
    public int end;
    public String target;

    @Override
    public void fromJSON(JSONObject jsonObject, String jsonStr) {
        // Nothing happens when both the object and the string are missing. A given object is used
        // as is, and the string is parsed only otherwise. Missing start or end read as 0. A type
        // string outside the five known names leaves type unchanged, which is 0 for a new
        // instance. Parse errors are logged and leave the remaining fields as they were.
        if (jsonObject == null && TextUtils.isEmpty(jsonStr)) {
            return;
        }
        JSONObject jsonObject2 = jsonObject;
        try {
            if (jsonObject2 == null) {
                jsonObject2 = new JSONObject(jsonStr);
            }
            start = jsonObject2.optInt("start");
            end = jsonObject2.optInt("end");
            String  typepStr = jsonObject2.optString("type");
            if("url".equals(typepStr)){
                type = 1;
            }else  if("deeplink".equals(typepStr)){
                type = 2;
            }else  if("topic".equals(typepStr)){
                type = 3;
            }else  if("collection".equals(typepStr)){
                type = 5;
            }else  if("reply".equals(typepStr)){
                type = 4;
            }
            target = jsonObject2.optString("target");

        } catch (Exception e) {
            KTLog.d("Link-ElmeTia", "", e);
        }
    }

    /**
     * Returns the input unchanged unless type is 1 to 5, the range is non-empty, target is
     * non-empty and the range fits the text. For "hello world" (length 11), start 6 and end 11
     * link "world", while end 12, or start equal to end, returns the input as is.
     */
    public CharSequence linkify(CharSequence input) {
        if (TextUtils.isEmpty(input)) {
            return input;
        }
        boolean valid = type > 0 && type < 6
                && (end - start) > 0
                && !TextUtils.isEmpty(target)
                && start >= 0
                && end <= input.length();
        if (!valid) {
            return input;
        }
        SpannableString spannableString = new SpannableString(input);
        // Both spans cover the same exclusive range, so neither grows when text is inserted at
        // either edge.
        spannableString.setSpan(new LinkClickSpan(this), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int color = SdkCore.getAppContext().getResources().getColor(R.color.kt_theme_color);
        spannableString.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static class LinkClickSpan extends ClickableSpan {

        private RichLink link;

        public LinkClickSpan(RichLink link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            // Type 1 opens target as a URL. Type 2 dismisses the overlay before passing target as
            // a deep link. Types 3 and 5 parse target as a long id, so it must be decimal digits,
            // and open a topic or a collection. Other types do nothing.
            switch (link.type) {
                case 1:
                    CommonUtils.openUrl(link.target);
                    break;
                case 2:
                    OverlayController.requestDismiss();
                    CommunityManager.getInstance().handleDeepLink(link.target);
                    break;
                case 3:
                    TopicActions.openTopicFromNotification(Long.valueOf(link.target).longValue(), 2, true);
                    break;
                case 5:
                    TopicActions.openCollectionFromNotification(Long.valueOf(link.target).longValue(), 2, true);
                    break;
                default:
                    break;
            }
        }
    }

}
