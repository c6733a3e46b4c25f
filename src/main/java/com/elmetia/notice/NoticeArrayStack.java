/*
 * Keeps the in-memory notice lists that addNotices fills from incoming PushMessage objects, sorted
 * by alert level, and mirrors the interstitial list to shared preferences as JSON while
 * FeatureFlags.enabled is true. The instance returned by getInstance holds all of this state, so
 * every caller works on the same lists. Load flag 64 is recomputed after each add, remove and
 * clear from the mode field and whether the regular list is non-empty. Flag 128 is set whenever a
 * batch contains a level 0 notice. loadFromPreferences appends the stored interstitial list to
 * whatever the list already holds.
 */
package com.elmetia.notice;

import android.content.SharedPreferences;

import com.lanvotec.util.KTLog;
import com.lanvotec.util.PrefStore;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.model.JsonModel;
import com.elmetia.model.PushMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeArrayStack {
    /**
     * Created lazily by the first getInstance call and reused after that.
     */
    static NoticeArrayStack        g_instance;
    ArrayList<JsonModel> interstitialNotices = new ArrayList<JsonModel>();
    ArrayList<JsonModel> notices             = new ArrayList<JsonModel>();
    ArrayList<JsonModel> strongNotices       = new ArrayList<JsonModel>();
    /**
     * Receives the msgId of every added message whatever its alert level, including levels that go
     * into no list.
     */
    ArrayList<String> noticeIds         = new ArrayList<String>();

    public boolean enabled = false;
    // 0: not yet read, 1: flag 64 was set on first load, 2: it was not, 3: cleared by event
    private int                    mode    = 0;

    /**
     * The null check is not synchronized, so the instance is created by whichever thread calls
     * first.
     */
    public static NoticeArrayStack getInstance() {
        if (g_instance == null) {
            g_instance = new NoticeArrayStack();
        }
        return g_instance;
    }

    public void addNotices(ArrayList<JsonModel> notices) {
        if (notices == null) {
            return;
        }
        // Mode is read from flag 64 only on the first non-null batch and only while it is still 0,
        // so after handleEvent sets it to 3 it is never re-derived.
        if (mode == 0) {
            mode = LoadFlags.isSet(64) ? 1 : 2;
        }
        boolean mootingNotice = false;
        ArrayList<JsonModel> arrNotices = new ArrayList<JsonModel>();
        ArrayList<JsonModel> arrInterstitialNotices = new ArrayList<JsonModel>();
        for (JsonModel jsonModel : notices) {
            // Every element must be a PushMessage, because the cast throws otherwise.
            PushMessage msg = (PushMessage) jsonModel;
            noticeIds.add(msg.msgId);
            // Levels other than 0, 1 and 3 only record their id; level 3 is dropped entirely while
            // the feature is off.
            switch (msg.alertLevel) {
            case 0:
                mootingNotice = true;
                strongNotices.add(jsonModel);
                break;
            case 1:
                arrNotices.add(jsonModel);
                break;
            case 3:
                if(FeatureFlags.enabled)
                    arrInterstitialNotices.add(jsonModel);
                break;
            }
        }

        if (!arrNotices.isEmpty()) {
            // Prepending keeps the batch's own order ahead of older notices, for example [B, C]
            // added to [A] gives [B, C, A].
            this.notices.addAll(0,arrNotices);
        }
        if(FeatureFlags.enabled && !arrInterstitialNotices.isEmpty()){
            interstitialNotices.addAll(0,arrInterstitialNotices);
            // keep only the newest interstitial notice
            int removeCount = interstitialNotices.size()-1;
            // Trims from the end, so only the first message of the newest batch survives: [B, C]
            // prepended to [A] gives [B, C, A], removeCount is 2, and [B] remains.
            for(int i=0;i<removeCount;i++){
                interstitialNotices.remove(interstitialNotices.size()-1);
            }
        }
        saveToPreferences();
        if (mootingNotice) {
            LoadFlags.set(128, true);
        }
        // Flag 64 stays true when it was set at first load (mode 1), and otherwise it follows
        // whether regular notices remain.
        LoadFlags.set(64, mode == 1 || !this.notices.isEmpty());
    }
    
    /**
     * An empty list removes the key instead of storing an empty array; a serialization failure is
     * logged, and the editor is still committed.
     */
    private void saveToPreferences(){
        if(FeatureFlags.enabled){
            SharedPreferences.Editor editor = PrefStore.getEditor(SdkCore.getAppContext());
            if(interstitialNotices.isEmpty()){
                editor.remove("kt_strong_notice_info");
            }
            else{
                try {
                    JSONObject obj = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (JsonModel model : interstitialNotices) {
                        array.put(((PushMessage)model).toJSON());
                    }
                    obj.put("interstitial_notifications", array);
                    editor.putString("kt_strong_notice_info", obj.toString());
                } catch (Exception e) {
                    KTLog.d("KTNoticeArrayStack", "", e);
                }
            }
            PrefStore.commit(editor);
        }
    }
    
    public void loadFromPreferences(){
        if(FeatureFlags.enabled){
            SharedPreferences pref = PrefStore.getPreferences(SdkCore.getAppContext());
            String string = pref.getString("kt_strong_notice_info", null);
            if(string != null){
                try {
                    JSONObject jsonObject = new JSONObject(string);
                    // If the stored object lacks this array, the null result makes length() throw,
                    // and the catch logs it and leaves the list unchanged.
                    JSONArray array = jsonObject.optJSONArray("interstitial_notifications");
                    int count = array.length();
                    for (int i = 0; i < count; i++) {
                        PushMessage message = new PushMessage();
                        message.fromJSON(array.optJSONObject(i), null);
                        interstitialNotices.add(message);
                    }
                } catch (Exception e) {
                    KTLog.d("KTNoticeArrayStack", "", e);
                }
            }
        }
    }
    
    /**
     * Returns the live list, so a caller's changes alter this store directly.
     */
    public ArrayList<JsonModel> getInterstitialNotices(){
        return interstitialNotices;
    }

    public ArrayList<JsonModel> getNotices() {
        return notices;
    }

    public void removeNotice(JsonModel notice) {
        if (notice == null) {
            return;
        }
        PushMessage msg = (PushMessage) notice;
        // Only level 1 notices are removable, matching the only list whose content drives flag 64;
        // removal relies on the element's equals.
        if (msg.alertLevel != 1) {
            return;
        } else {
            notices.remove(notice);
            LoadFlags.set(64,mode == 1 || !this.notices.isEmpty());
        }
    }

    /**
     * Event 1 empties the regular list and sets mode to 3, so flag 64 then tracks only the list
     * contents; other event codes are ignored.
     */
    public void handleEvent(int event) {
        switch (event) {
        case 1:
            notices.clear();
            mode = 3;
            LoadFlags.set(64, false);
            break;
        }
    }
}
