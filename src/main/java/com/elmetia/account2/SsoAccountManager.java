/*
 * Keeps a process-wide list of single sign-on accounts, most recently saved first, in memory and
 * in one encrypted file per server and region. loadAccounts reads the file once into
 * cachedAccounts and answers later calls from memory. saveAccount and saveAccountInfo edit the
 * list returned by loadAccounts on the storage executor and pass it to writeAccounts;
 * deleteAccount does the same on the caller's thread and then posts "kt.sso.deleted". Every read
 * and write holds the class lock. On disk the list is versioned JSON, encrypted with AesCipher
 * under a hashed key and stored with a single writeUTF.
 */
package com.elmetia.account2;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.AesCipher;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.StorageExecutor;
import com.lanvotec.util.StringHasher;
import com.lanvotec.util.SysUtils;
import com.elmetia.core.NetworkUtil;
import com.elmetia.model.SsoUser;
import com.elmetia.model.UserModel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* 管理单点登录的内存、磁盘缓存
* 维护了一个全局的账号池
* 只允许保存同时满足loginUserid为空及platformLoginCode不为空的账号
* 支持加载磁盘的单点登录账号信息,可只取有效账号,放于validAccounts
* 支持删除单点账号,并发送通知"kt.sso.deleted"
* 支持保存单点登录账号及更新内存、磁盘缓存
*/
public class SsoAccountManager {
    // 单点登录账号列表
    private static ArrayList<SsoUser> cachedAccounts;

    // 有效账号
    private static ArrayList<SsoUser> validAccounts;

    /**
     * 异步加载单点登录账号,结果通过handler发送
     *
     * @param validOnly 标记是否只加载有效账号,不返回已经失效的账号信息
     */
    public synchronized static void loadAccountsAsync(final Context context, final boolean validOnly, final Handler handler) {
        // The outer lock only covers handing the task to the executor; loadAccounts takes the
        // class lock again on the worker thread.
        StorageExecutor.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                final ArrayList<SsoUser> ssoUsers = loadAccounts(context, validOnly);
                // The message has what 0 and the list, possibly null, as obj; with no handler the
                // load still fills the cache.
                if (handler != null) handler.obtainMessage(0, ssoUsers).sendToTarget();
            }
        });
    }

    /**
     * With validOnly false the cached list itself is returned, so callers that change it change
     * the cache. With validOnly true only entries whose isDisabled() returns true are kept.
     */
    public synchronized static ArrayList<SsoUser> loadAccounts(Context context, boolean validOnly) {
        // A missing or empty file, a read or decrypt failure, or a version other than "1.0" leaves
        // cachedAccounts null and ends in a null return, so the next call tries the disk again.
        if (SsoAccountManager.cachedAccounts == null) {
            String storageDir = SsoAccountManager.getStorageDir(context);
            if (TextUtils.isEmpty(storageDir)) return null;

            long time0 = System.currentTimeMillis();
            // The storage directory ends in a slash, so the file is ".ktsso" inside it, e.g.
            // .../.sso/test/.china/.ktsso.
            File ktsso = new File(storageDir + ".ktsso");
            if (ktsso.exists() && ktsso.length() > 0) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(ktsso);
                    DataInputStream dataInputStream = new DataInputStream(fileInputStream);
                    String content;
                    try {
                        content = dataInputStream.readUTF();
                    } finally {
                        dataInputStream.close();
                        fileInputStream.close();
                    }

                    cachedAccounts = SsoAccountManager.deserializeAccounts(content);
                    // Filtering works on a copy so the cache keeps every account; this copy is not
                    // stored in validAccounts.
                    ArrayList<SsoUser> result = validOnly ? new ArrayList<SsoUser>(cachedAccounts) : cachedAccounts;
                    if (validOnly) {
                        for (int i = 0; i < result.size(); i++) {
                            SsoUser ssoUser = result.get(i);
                            if (!ssoUser.isDisabled()) {
                                result.remove(i);
                                // Stepping i back after a removal keeps the next element from
                                // being skipped: for [A, B] with A removed, B moves to index 0 and
                                // is checked next.
                                i--;
                            }
                        }
                    }
                    long time1 = System.currentTimeMillis();
                    KTLog.d("KTSSOManager", "sso.load,time=" + (time1 - time0));
                    // An empty result is reported as null, while cachedAccounts stays a non-null
                    // list, so later calls take the in-memory branch.
                    return result.isEmpty() ? null : result;
                } catch (Exception e) {
                    KTLog.d("KTSSOManager", "", e);
                }
            }
        } else {
            if (validOnly) {
                if (validAccounts != null) {
                    // validAccounts is reused and refilled on each call, so a list returned
                    // earlier changes under whoever holds it.
                    validAccounts.clear();
                } else {
                    validAccounts = new ArrayList<SsoUser>();
                }

                for (int i = 0; i < cachedAccounts.size(); i++) {
                    SsoUser ssoUser = cachedAccounts.get(i);
                    if (ssoUser.isDisabled()) {
                        validAccounts.add(ssoUser);
                    }
                }
                // Unlike the disk branch, this returns the list even when it is empty.
                return validAccounts;
            }
        }
        return cachedAccounts;
    }

    /**
     * 保存账号信息,并将其移到列表首位
     *
     * @param user 保存的账号信息
     */
    public synchronized static void saveAccount(final Context context, final SsoUser user) {
        // Checked before queuing; a UserModel that fails canSaveAccount is dropped silently inside
        // the task.
        if (user == null || user.user == null) return;

        StorageExecutor.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                UserModel userModel = user.user;
                // The task runs after the static synchronized method has returned, so it locks the
                // class itself to keep load, edit and write atomic against other callers.
                synchronized (SsoAccountManager.class) {
                    if (canSaveAccount(userModel)) {
                        ArrayList<SsoUser> accounts = loadAccounts(context, false);
                        if (accounts == null) {
                            // With no cache and no file, a fresh list is written; the next load
                            // then fills cachedAccounts from that file.
                            accounts = new ArrayList<SsoUser>();
                        }
                        // Accounts match by userId, so stored entries need a non-null user and
                        // userId. A match is replaced by the new SsoUser and moved to the front:
                        // saving B into [A, B, C] gives [B', A, C].
                        int userIndex = -1;
                        for (int i = 0; i < accounts.size(); i++) {
                            SsoUser ssoUser = accounts.get(i);
                            if (ssoUser.user.userId.equals(user.user.userId)) {
                                userIndex = i;
                                break;
                            }
                        }
                        if (userIndex == -1) {
                            accounts.add(0, user);
                        } else {
                            accounts.remove(userIndex);
                            accounts.add(0, user);
                        }
                        writeAccounts(context, accounts);
                    }
                }
            }
        });
    }

    /**
     * 根据用户信息，更新缓存的账号信息
     * 如果账号列表里不存在这个账号，在同时满足有效账号条件下，会保存到列表里面
     *
     * @param userModel 用户信息
     */
    public synchronized static void saveAccountInfo(final Context context, final UserModel userModel) {
        StorageExecutor.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                synchronized (SsoAccountManager.class) {
                    if (canSaveAccount(userModel)) {
                        ArrayList<SsoUser> accounts = loadAccounts(context, false);
                        if (accounts == null) {
                            accounts = new ArrayList<SsoUser>();
                        }
                        int userIndex = -1;
                        for (int i = 0; i < accounts.size(); i++) {
                            SsoUser ssoUser = accounts.get(i);
                            if (ssoUser.user.userId.equals(userModel.userId)) {
                                userIndex = i;
                                break;
                            }
                        }
                        if (userIndex == -1) {
                            // An unknown account gets a new SsoUser wrapping the model.
                            SsoUser ssoUser = new SsoUser();
                            ssoUser.user = userModel;
                            accounts.add(0, ssoUser);
                        } else {
                            // A known account keeps its SsoUser object, takes the new model, has
                            // resetDisabled called and moves to the front.
                            SsoUser ssoUser = accounts.remove(userIndex);
                            ssoUser.user = userModel;
                            ssoUser.resetDisabled();
                            accounts.add(0, ssoUser);
                        }
                        writeAccounts(context, accounts);
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread, file write included; it does nothing for an empty id or an id
     * not in the list.
     */
    public synchronized static void deleteAccount(Context context, String userId) {
        if (TextUtils.isEmpty(userId)) return;

        ArrayList<SsoUser> accounts = loadAccounts(context, false);
        int userIndex = -1;
        if (accounts != null && !accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                SsoUser ssoUser = accounts.get(i);
                if (userId.equals(ssoUser.user.userId)) {
                    userIndex = i;
                    break;
                }
            }
        }
        if (userIndex != -1) {
            // The list here is the cache itself, so removing from it updates memory before the
            // file is rewritten.
            SsoUser ssoUser = accounts.remove(userIndex);
            writeAccounts(context, accounts);
            // 发布通知
            NotificationEvent event = new NotificationEvent("kt.sso.deleted");
            event.obj = ssoUser;
            NotificationCenter.postNotification(event);
        }
    }

    private synchronized static void writeAccounts(Context context, ArrayList<SsoUser> accounts) {
        String storageDir = SsoAccountManager.getStorageDir(context);
        if (TextUtils.isEmpty(storageDir)) return;

        String saveFile = storageDir + ".ktsso";
        KTLog.d("KTSSOManager", "saveAccounts:file=" + saveFile);

        // An empty list deletes the file instead of writing one; a failed delete is only logged.
        if (accounts == null || accounts.isEmpty()) {
            File file = new File(saveFile);
            if (file.exists() && !file.delete()) {
                KTLog.d("KTSSOManager", "Delete SSO Account Failed!");
            }
            return;
        }

        // Any failure below is caught and only logged, including a null from serializeAccounts or
        // content beyond writeUTF's 65535-byte encoded limit.
        String content = SsoAccountManager.serializeAccounts(accounts);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(saveFile);
            DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream);
            dataOutputStream.writeUTF(content);
            dataOutputStream.flush();
            dataOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            KTLog.d("KTSSOManager", "", e);
        }
    }

    /**
     * Builds <root>/.elmetia/.sso/[test/]{.china|.international}/, where root is external storage
     * when SysUtils reports it available and the app's files dir otherwise, and region 0 selects
     * .china. Example: test server, region 0, no external storage gives
     * <filesDir>/.elmetia/.sso/test/.china/.
     */
    private static String getStorageDir(Context context) {
        // sd卡是否可用
        boolean isSdCardEnabled = SysUtils.isExternalStorageAvailabe(context);
        int region = NetworkUtil.getRegion();
        boolean isChinaId = region == 0;
        // 测试服务器和正式服务器分开
        boolean isTestServerId = NetworkUtil.isTestServer(context);
        final String linkFile = new StringBuilder().append("/.elmetia")
                .append("/.sso").append(isTestServerId ? "/test/" : "/")
                .append(isChinaId ? ".china/" : ".international/").toString();
        String storageDir = null;
        if (isSdCardEnabled) {
            storageDir = Environment.getExternalStorageDirectory() + linkFile;
        } else {
            storageDir = context.getFilesDir() + linkFile;
        }

        File file = new File(storageDir);
        if (file.exists()) {
            return storageDir;
        } else {
            // Returns null when the directory can't be created, which turns every load into a null
            // result and every write into a no-op.
            if (file.mkdirs()) {
                return storageDir;
            } else {
                return null;
            }
        }
    }

    /**
     * Only accounts with a platformLoginCode and no loginUserId are kept; a null model is
     * rejected.
     */
    private static boolean canSaveAccount(UserModel userModel) {
        if (userModel != null) {
            boolean hasLoginUserid = !TextUtils.isEmpty(userModel.loginUserId);
            boolean hasPlatformCode = !TextUtils.isEmpty(userModel.platformLoginCode);
            return hasPlatformCode && !hasLoginUserid;
        }
        return false;
    }

    private static String serializeAccounts(ArrayList<SsoUser> accounts) {
        if (accounts == null || accounts.isEmpty()) return null;

        try {
            long time0 = System.currentTimeMillis();
            // The layout read back by deserializeAccounts is {"accounts":[each
            // SsoUser.toJSON()],"version":"1.0"}, and the whole string is encrypted.
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArrary = new JSONArray();
            for (SsoUser ssoUser : accounts) {
                jsonArrary.put(ssoUser.toJSON());
            }
            jsonObject.put("accounts", jsonArrary);
            jsonObject.put("version", "1.0");
            String content = jsonObject.toString();
            long time1 = System.currentTimeMillis();
            KTLog.d("KTSSOManager", "sso.serialize:time=" + (time1 - time0));
            content = AesCipher.encrypt(content, getSecretKey());
            long time2 = System.currentTimeMillis();
            KTLog.d("KTSSOManager", "sso.encrypt: time =" + (time2 - time1));
            return content;
        } catch (Exception e) {
            KTLog.d("KTSSOManager", "", e);
        }
        return null;
    }

    private static ArrayList<SsoUser> deserializeAccounts(String content) {
        if (TextUtils.isEmpty(content)) return null;

        try {
            long time0 = System.currentTimeMillis();
            content = AesCipher.decrypt(content, getSecretKey());
            long time1 = System.currentTimeMillis();
            KTLog.d("KTSSOManager", "sso.decrypt: time =" + (time1 - time0));
            JSONObject jsonObject = new JSONObject(content);
            String version = jsonObject.optString("version");
            // Any other version, including a missing one, discards the file's whole content.
            if (!"1.0".equals(version)) return null;

            JSONArray jsonArray = jsonObject.optJSONArray("accounts");
            ArrayList<SsoUser> accounts = new ArrayList<SsoUser>();
            // A missing or empty accounts array yields an empty list, not null; each element
            // becomes one SsoUser in file order.
            if (jsonArray != null && jsonArray.length() > 0) {
                int count = jsonArray.length();
                for (int i = 0; i < count; i++) {
                    SsoUser ssoUser = new SsoUser();
                    ssoUser.fromJSON(jsonArray.optJSONObject(i), null);
                    accounts.add(ssoUser);
                }
            }
            long time2 = System.currentTimeMillis();
            KTLog.d("KTSSOManager", "sso.deserialize: time =" + (time2 - time1));
            return accounts;

        } catch (Exception e) {
            KTLog.d("KTSSOManager", "", e);
        }
        return null;
    }

    /**
     * Recomputed on each call from a fixed string, so encrypt and decrypt always use the same key.
     */
    private static String getSecretKey() {
        return StringHasher.hash("lanvotec-anroid-sdk");
    }

    public static boolean hasAccounts(Context context) {
        // Counts only entries that pass the validOnly filter; a null or empty result both give
        // false.
        ArrayList<SsoUser> accounts = loadAccounts(context, true);
        return accounts != null && !accounts.isEmpty();
    }

}
