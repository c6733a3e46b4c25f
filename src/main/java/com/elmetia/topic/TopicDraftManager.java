package com.elmetia.topic;

import android.content.Context;
import android.os.Handler;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.model.Topic;
import com.elmetia.tools.CommonUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * manager for waiting for submitting objects
 */
public class TopicDraftManager {

    /**
     * All drafts, newest first, because saveDraft inserts at index 0.
     */
    private static List<TopicDraft> drafts;

    // 未读草稿
    private static List<TopicDraft> unreadDrafts;

    static {
        drafts = Collections.synchronizedList(new ArrayList<TopicDraft>());
        // Drafts first added this session. They drive load flag 512.
        unreadDrafts = Collections.synchronizedList(new ArrayList<TopicDraft>());
        Observer undoFalseObserver = new Observer() {
            public void update(Observable obs, Object arg) {
                // All three notifications are ignored unless FeatureFlags.enabled.
                if (FeatureFlags.enabled && null != arg && arg instanceof NotificationEvent) {
                    NotificationEvent event = (NotificationEvent) arg;
                    if (event.matchesName("kt.activity.pause")) {
                        // Persist drafts whenever an activity pauses, so edits survive the
                        // process.
                        saveDrafts(SdkCore.getAppContext());
                    } else if (event.matchesName("kt.mainwindow.open")) {
                        loadDrafts(SdkCore.getAppContext(), null);
                    } else if (event.matchesName("kt.newmsgstatus.changed")
                            && event.arg1 == 512
                            && event.arg2 <= 0) {
                        // Cleared once flag 512 is reported with a count of zero or less.
                        unreadDrafts.clear();
                    }
                }
            }
        };
        NotificationCenter.addObserver(undoFalseObserver,
                "kt.activity.pause");
        NotificationCenter.addObserver(undoFalseObserver,
                "kt.mainwindow.open");
        NotificationCenter
                .addObserver(undoFalseObserver, "kt.newmsgstatus.changed");
    }

    public static List<TopicDraft> getDrafts() {
        return drafts;
    }

    public static void loadDrafts(final Context context, final Handler handler) {
        CommonUtils.getWorkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // readDrafts clears and refills the same list and returns it, so this assignment
                // keeps the same object.
                drafts = readDrafts(context);
                if (null != handler) {
                    // The handler gets what 99000 with the list as obj.
                    handler.obtainMessage(99000, drafts)
                            .sendToTarget();
                }
            }
        });
    }

    /**
     * File layout: an int version, an int count, then count strings written with writeUTF, each a
     * draft's JSON. Any version other than 1 gives an empty list. A missing file throws, is
     * logged, and also gives an empty list.
     */
    private static synchronized List<TopicDraft> readDrafts(Context context) {
        try {
            drafts.clear();
            DataInputStream dis = new DataInputStream(context.openFileInput("elmetia_drafts"));
            int version = dis.readInt();
            if (version == 1) {
                int count = dis.readInt();
                // If the file is truncated, the read stops at the exception and drafts read so far
                // stay in the list.
                for (int i = 0; i < count; ++i) {
                    TopicDraft draft = new TopicDraft();
                    draft.fromJSON(null, dis.readUTF());
                    drafts.add(draft);
                }
            }
            dis.close();
        } catch (Exception e) {
            KTLog.d("KTDraftManager", "", e);
        }
        return drafts;
    }

    /**
     * The lock covers only scheduling. The write runs later on the work executor and sees the list
     * as it is at that time.
     */
    public static synchronized void saveDrafts(final Context context) {
        if (null == context) {
            return;
        }
        CommonUtils.getWorkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    for (TopicDraft draft : drafts) {
                        // Image backups run before the list is written.
                        draft.cleanupImages();
                    }

                    DataOutputStream dos = new DataOutputStream(
                            context.openFileOutput("elmetia_drafts", Context.MODE_PRIVATE));
                    // The version must match the check in readDrafts. writeUTF throws for a string
                    // over 65535 encoded bytes, and that aborts the rest of the save.
                    dos.writeInt(1);
                    dos.writeInt(drafts.size());
                    for (TopicDraft draft : drafts) {
                        dos.writeUTF(draft.toJsonString());
                    }
                    dos.flush();
                    dos.close();
                } catch (Exception e) {
                    KTLog.d("KTDraftManager", "", e);
                }
            }

        });

    }

    /**
     * Removes only the first draft with this id. The file is rewritten only when something was
     * removed.
     */
    public static synchronized void removeDraft(Context context, long draftId) {
        TopicDraft removedDraft = null;
        for (TopicDraft draft : drafts) {
            if (draft.topicId == draftId) {
                removedDraft = draft;
                break;
            }
        }
        if (removedDraft != null) {
            drafts.remove(removedDraft);
            saveDrafts(context);
        }

    }

    /**
     * A new draft is empty, so saveDraft removes it instead of storing it. It enters the list only
     * once it is saved with content.
     */
    public static synchronized TopicDraft createTextDraft(Context context) {
        TopicDraft draft = new TopicDraft();
        draft.type = 0;
        saveDraft(context, draft);
        return draft;
    }

    public static synchronized TopicDraft createOriginalTopicDraft(Context context, Topic topic) {
        TopicDraft draft = new TopicDraft();
        draft.type = 1;
        draft.originalTopic = topic;
        saveDraft(context, draft);
        return draft;
    }

    public static synchronized void saveDraft(Context context, TopicDraft draft) {
        if (null != draft) {
            // A draft emptied by the user is deleted rather than kept.
            if (draft.isEmpty()) {
                removeDraft(context, draft.topicId);
            } else {
                boolean existed = false;
                for (TopicDraft existedDraft : drafts) {
                    if (existedDraft.topicId == draft.topicId) {
                        existed = true;
                        break;
                    }
                }
                if (existed) {
                    drafts.remove(draft);
                } else {
                    // Only a first-time save marks the draft unread.
                    unreadDrafts.add(draft);
                }
                // Saving moves the draft to the front.
                drafts.add(0, draft);
                saveDrafts(context);
            }
            // The flag is recomputed even when the draft was removed.
            updateNewMsgStatus(true);
        }
    }

    /**
     * With undo true, only unread drafts with status 0 count. With undo false, any unread draft
     * sets flag 512. Returns the flag value, which is false when there are no unread drafts.
     */
    public static boolean updateNewMsgStatus(boolean undo) {
        for (TopicDraft draft : unreadDrafts) {
            if (!undo || (undo && draft.status == 0)) {
                LoadFlags.setFlag(512, true);
                return true;
            }
        }
        LoadFlags.setFlag(512, false);
        return false;
    }

}
