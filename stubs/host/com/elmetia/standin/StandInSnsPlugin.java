package com.elmetia.standin;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNSAccount;
import com.lanvotec.plugin.sns.KTSNSUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A plain stand-in for an SNS sign-in and share plugin (a social network's sign-in service, which
 * is not rebuilt here), as a host game ships one: a KTPlugin of category "sns" found by class name
 * through PluginCenter. It talks to no network. "authorize" signs in its own fixed test account
 * (ACCOUNT_USER_ID), "requestUserInfo" answers that account's profile, "postStatus" records what
 * was posted in {@link #posted} and succeeds, and it names one share target, itself. Its actions
 * and properties are the ones the SDK calls (KTSNS, LoginManager, SnsShare, LoginLandingPage).
 */
public class StandInSnsPlugin extends KTPlugin {
    /** The plugin's name: the sns_type the SDK sends to the server. */
    public static final String NAME = "standin_sns";
    /** The user id of the plugin's fixed test account. */
    public static final String ACCOUNT_USER_ID = "standin-sns-user-1";
    public static final String ACCOUNT_NICKNAME = "Sns Tester";
    public static final String ACCOUNT_CITY = "Testville";

    /** What "postStatus" was given (content, target, image, title, url), oldest first. */
    public static final List<HashMap<String, Object>> posted = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
    /** The plugin's market: "International" or "China" (KTSNS filters plugins by it). */
    public static volatile String region = "International";
    private static volatile boolean authorized;

    @Override
    public void onCreate(Context context) {
    }

    @Override
    public String getName(Context context) {
        return NAME;
    }

    @Override
    public String localizedName(Context context) {
        return "Stand-in SNS";
    }

    @Override
    public String getCategory(Context context) {
        return "sns";
    }

    @Override
    public String getVersion(Context context) {
        return "1.0";
    }

    @Override
    public int getPriority(Context context) {
        return 1;
    }

    @Override
    public Object property(Context context, String name) {
        if ("region".equals(name)) {
            return region;
        } else if ("isChannel".equals(name)) {
            return Boolean.FALSE;
        } else if ("image.path.type".equals(name)) {
            return "url";
        } else if ("image.type".equals(name)) {
            return "link";
        }
        return null;
    }

    @Override
    public ArrayList<KTPluginError> integrationError(Context context, HashMap<String, Object> params) {
        return null;
    }

    // The actions (found by name through reflection, declared here).

    public Object authorize(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        authorized = true;
        Object account = account(context, params, null);
        KTPluginExecutor.dispatchExecutionSuccess(callback, account);
        return account;
    }

    public Object account(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        if (!authorized) {
            return null;
        }
        KTSNSAccount account = new KTSNSAccount();
        account.setSnsId(NAME);
        account.setUserId(ACCOUNT_USER_ID);
        account.setAccessToken("standin-sns-access-token");
        return account;
    }

    public Object requestUserInfo(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        KTSNSUser user = new KTSNSUser();
        user.setSnsType(NAME);
        user.setUserId(ACCOUNT_USER_ID);
        user.setNickname(ACCOUNT_NICKNAME);
        user.setScreenName(ACCOUNT_NICKNAME);
        user.setCity(ACCOUNT_CITY);
        user.setGender(KTSNSUser.GENDER_FEMALE);
        KTPluginExecutor.dispatchExecutionSuccess(callback, user);
        return user;
    }

    public Object clearAuthorization(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        authorized = false;
        return null;
    }

    @SuppressWarnings("unchecked")
    public Object postStatus(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        posted.add(new HashMap<String, Object>(params));
        KTPluginExecutor.dispatchExecutionSuccess(callback, null);
        return null;
    }

    public Object shareableTargets(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return new String[]{NAME};
    }

    public Object localizedName(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return localizedName(context);
    }

    public Object localizedIcon(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        GradientDrawable icon = new GradientDrawable();
        icon.setShape(GradientDrawable.OVAL);
        icon.setColor(0xff3b5998);
        icon.setSize(size, size);
        return icon;
    }

    public Object region(Context context, HashMap params, KTPluginExecutor.Callback callback) {
        return region;
    }
}
