/*
 * Runs the upload of one TopicDraft as a queued Task, taking a video path, an image path or a
 * text-only path. execute3 starts the work, and every path reports its outcome through setState,
 * with 2 for success and 3 for failure. onSuccess removes the stored draft. onFailure, onCancel
 * and onReject reset the draft's status and save it again. onSuccess and onFailure then call
 * reset, which clears draft. A static lastUploadTime, shared by every task, keeps publish requests
 * at least ten seconds apart. Progress is broadcast as "kt.createtopic.progress" events that carry
 * the percentage and the task itself.
 */
package com.elmetia.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lanvotec.error.LanvotecError;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.Task;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.account2.LoginManager;
import com.elmetia.core.AppConfig;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.LoadFlags;
import com.elmetia.core.SdkCore;
import com.elmetia.model.DraftImage;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.model.VideoModel;
import com.elmetia.open.KTError;
import com.elmetia.pagination.TopicReplyPagination;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.topic.request.TopicRequests;
import com.elmetia.video.VideoHelper;
import com.elmetia.video.VideoUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * KTTopicPublishTask
 */
@TargetApi(8)
public class TopicPublishTask extends Task {

    private static final int TASK_PROGRESS_MAX = 100;
    /**
     * Static, so the ten-second spacing in uploadContent applies across every task instance.
     */
    private static long lastUploadTime = 0;
    /**
     * Must be set before execute3; every callback reads it, and reset clears it after success or
     * failure.
     */
    public TopicDraft draft;

    /**
     * Holds the last percentage computed by updateProgress, on a 0 to 100 scale.
     */
    public int progress;
    /**
     * Set when execute3 starts; onCancel uses it to report the elapsed time in seconds.
     */
    private long startTime;

    public TopicPublishTask() {
        this.tag = "topic";
    }

    @Override
    protected void onSuccess(Object response) {
        super.onSuccess(response);
        // For both types the current user's topicCount is increased. A reply also expects response
        // to be a TopicReplyPagination, bumps the original topic's replyCount and sends the page
        // in the event. Any other type goes straight to the status update.
        switch (draft.type) {
            case 0:
                if (LoginManager.isLoggedIn()) {
                    LoginManager.getCurrentUser().topicCount++;
                }
                NotificationCenter.postNotificationByName("kt.createdtopic");
                break;
            case 1:
                if (LoginManager.isLoggedIn()) {
                    LoginManager.getCurrentUser().topicCount++;
                }
                TopicReplyPagination paging = (TopicReplyPagination) response;
                if (null != this.draft.originalTopic) {
                    this.draft.originalTopic.replyCount += 1;
                }
                NotificationEvent event = new NotificationEvent("kt.createdreply");
                event.obj = paging;
                NotificationCenter.postNotification(event);
                break;
        }
        // Status 3 is set and the stored draft is removed by topicId; reset must come last because
        // these lines still read draft.
        this.draft.status = 3;
        TopicDraftManager.removeDraft(SdkCore.getAppContext(), this.draft.topicId);
        this.reset();
    }

    private void reset() {
        this.tag = null;
        // Once draft is null, postProgress drops any late progress events.
        this.draft = null;
    }

    @Override
    protected void onFailure(Object errorMsg) {
        super.onFailure(errorMsg);
        // Puts the draft back to status 0 and saves it with the failure description, so it stays
        // in the draft store.
        this.draft.status = 0;
        if (errorMsg != null) {
            // A non-null failure object must be a LanvotecError.
            LanvotecError error = (LanvotecError) errorMsg;
            this.draft.failureReason = error.description;
        }
        TopicDraftManager.saveDraft(SdkCore.getAppContext(), this.draft);
        this.reset();
    }

    @Override
    protected void onCancel(int event) {
        // Unlike success and failure, cancel keeps draft. For cancel event 1 of a video draft, it
        // also stops the video upload and reports result 0. The report carries the file size, the
        // elapsed seconds and the connection type; for example, a start 12500 ms earlier gives
        // totalDuration 12.5.
        super.onCancel(event);

        //视频上传
        if (event == 1 && FeatureFlags.videoUpload.isFeatureAllowed() && (null != this.draft.video)) {
            Context context = SdkCore.getAppContext();
            VideoUploader.cancelUpload(context, VideoHelper.getWifiFlag());

            Map<String, Object> errorContext = new HashMap<String, Object>();
            KTPluginError error = new KTPluginError(0, null, null, null, errorContext);

            File file = new File(this.draft.video.path);
            if (file.exists()) {
                errorContext.put("fileSize", file.length());
            }
            errorContext.put("totalDuration", (System.currentTimeMillis() - startTime) / 1000d);
            errorContext.put("connType", SysUtils.getConnectionType(context));
            // The error is built before the entries are added, but it holds the same map, so the
            // report includes them.
            reportVideoResult(this.draft.video, 0, error);
        }

        this.draft.status = 0;
        TopicDraftManager.saveDraft(SdkCore.getAppContext(), this.draft);
    }

    @Override
    protected void onReject(int event) {
        // Keeps the draft at status 0 and shows a toast whose format string is filled with the
        // event number.
        super.onReject(event);
        this.draft.status = 0;
        TopicDraftManager.saveDraft(SdkCore.getAppContext(), this.draft);

        String captain = SdkCore.getAppContext().getString(R.string.kt_topic_task_limit);
        CommonUtils.showToast(CommonUtils.formatString(captain, new Object[]{event}));
    }

    @Override
    protected void execute3() {
        // Recorded before super.execute3 so that the elapsed time covers the whole attempt.
        startTime = System.currentTimeMillis();
        super.execute3();

        final List<DraftImage> images = this.draft.images;

        // The video path runs only when the feature is allowed and a video exists. A missing path
        // or file falls back to uploadContent with no images, which fails unless the draft has a
        // title or content.
        if (FeatureFlags.videoUpload.isFeatureAllowed() && null != this.draft.video) {
            if (TextUtils.isEmpty(this.draft.video.path)) {
                this.uploadContent((ArrayList<byte[]>) null);
                return;
            }

            File file = new File(this.draft.video.path);
            if (!file.exists()) {
                this.uploadContent((ArrayList<byte[]>) null);
                return;
            }

            int videoWidth = 0;
            int videoHeight = 0;
            // When no size is available the request is sent with 0 by 0.
            int[] size = this.draft.video.getVideoSizes();
            if (null != size) {
                videoWidth = size[0];
                videoHeight = size[1];
            }

            // Asks the server for an upload slot first; on success the returned VideoModel's
            // videoId, token and key are copied into the draft and used for the actual upload.
            TopicRequests.requestVideoUpload(this.draft.video.duration, this.draft.video.size, this.draft.category, videoWidth, videoHeight, this.draft.title, this.draft.content, this.draft.video.signType, new KTNetRequestAdapter() {
                @Override
                public void onNetRequestComplete(KTNetRequest request, boolean successful, Object response, Object error) {
                    if (successful) {
                        //开始上传
                        final VideoModel model = (VideoModel) response;
                        TopicPublishTask.this.draft.video.videoId = model.videoId;
                        TopicPublishTask.this.draft.video.token = model.token;
                        TopicPublishTask.this.draft.video.key = model.key;

                        VideoUploader.UploadParams params = new VideoUploader.UploadParams();
                        params.key = model.key;
                        params.videoPath = TopicPublishTask.this.draft.video.path;
                        params.token = model.token;
                        params.region = VideoHelper.getWifiFlag();
                        params.primaryUploadingHost = KTBaseInfo.primaryHost;
                        params.secondaryUploadingHost = KTBaseInfo.secondaryHost;

                        // The handler runs on the main looper. Message 1 saves the draft, which
                        // now keeps the video ids, and reports result 1. Message 2 reports result
                        // -1, and message 3 posts msg.obj as the progress value.
                        VideoUploader.upload(SdkCore.getAppContext(), params, new Handler(Looper.getMainLooper(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                switch (msg.what) {
                                    case 1:
                                        TopicDraftManager.saveDraft(SdkCore.getAppContext(), TopicPublishTask.this.draft);
                                        TopicPublishTask.this.reportVideoResult(TopicPublishTask.this.draft.video, 1, msg.obj);
                                        break;
                                    case 2:
                                        TopicPublishTask.this.reportVideoResult(TopicPublishTask.this.draft.video, -1, msg.obj);
                                        break;
                                    case 3:
                                        TopicPublishTask.this.postProgress((Integer) msg.obj);
                                        break;
                                }
                                return false;
                            }
                        }));
                    } else {
                        // If the slot request fails, the task fails with the request's error.
                        TopicPublishTask.this.setState(3, error);
                    }
                }
            });
        } else if (null != images && !images.isEmpty()) {
            // Compression runs on the bitmap thread pool. Images that fail to decode or encode are
            // skipped silently. If none survive, null is passed, so a draft with only images then
            // fails in uploadContent.
            BitmapUtil.getThreadPool().execute(new Runnable() {
                public void run() {
                    ArrayList<byte[]> imagesArray = new ArrayList<byte[]>();

                    // Extra images beyond the configured maximum are dropped; e.g. 9 images with a
                    // limit of 6 sends only the first 6.
                    final int count = Math.min(images.size(), AppConfig.topicImageMaxCount);
                    for (int i = 0; i < count; ++i) {
                        DraftImage image = images.get(i);
                        // Each image is scaled with the limits 1440 by 1440, then turned into a
                        // JPEG at AppConfig.imageQuality.
                        Bitmap bitmap = BitmapUtil.optimizeBitmap(image.localPath, 1440, 1440);
                        if (null != bitmap) {
                            byte[] file = BitmapUtil.bitmapToJpeg(bitmap, AppConfig.imageQuality);
                            if (null != file) {
                                imagesArray.add(file);
                            }
                        }
                    }

                    TopicPublishTask.this.uploadContent(imagesArray.isEmpty() ? null : imagesArray);
                }
            });
        } else {
            uploadContent((ArrayList<byte[]>) null);
        }
    }

    /**
     * For result 1, object must be a Map whose "response" entry is sent as context; otherwise
     * object is treated as a KTPluginError, and its context is sent when it is a Map. After the
     * report succeeds, result 1 completes the task and result -1 fails it with the original error.
     * If the report fails, the task fails unless result is 0, which only onCancel passes.
     */
    protected void reportVideoResult(VideoModel model, final int result, Object object) {
        Map<String, Object> context = null;
        if (result == 1) {
            context = (Map<String, Object>) ((Map<String, Object>) object).get("response");
        } else {
            KTPluginError error = (KTPluginError) object;
            if (null != error && null != error.context && (error.context instanceof Map)) {
                context = (Map<String, Object>) error.context;
            }
        }
        TopicRequests.reportVideoUpload(model.videoId, result, context, new KTNetRequestAdapter() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean successful, Object response, Object error) {
                if (successful) {
                    if (result == 1) {
                        TopicPublishTask.this.setState(2, null);
                        // Sets load flag 1024 and, when video signatures are enabled, posts a
                        // notification whose name ends with the current user's userId.
                        LoadFlags.setFlag(1024, true);

                        if (FeatureFlags.videoSignature.isFeatureAllowed()) {
                            String email = LoginManager.getCurrentUser().userId;
                            NotificationCenter.postNotificationByName("kt_video_signature_tryout_" + email);
                        }

                        CommonUtils.notifyIntegrateTaskComplete("video");
                    } else if (result == -1) {
                        TopicPublishTask.this.setState(3, object);
                    }
                } else {
                    //视频上传失败
                    if (result != 0) {
                        TopicPublishTask.this.setState(3, error);
                    }
                }
            }
        });
    }

    /**
     * Reached from all three paths, sometimes on a pool or network callback thread. It may block
     * that thread during the spacing wait, then sends either a topic or a reply request.
     */
    protected void uploadContent(ArrayList<byte[]> images) {
        //视频上传没有图片，需要走下面的流程
        if (null == images && TextUtils.isEmpty(this.draft.content) && TextUtils.isEmpty(this.draft.title)) {
            //图片压缩失败
            this.setState(3, new KTError(-1, SdkCore.getAppContext().getString(R.string.kt_request_img_failed)));
            return;
        }

        //距上次上传至少间隔10秒
        while (System.currentTimeMillis() < lastUploadTime + 10000) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                KTLog.d("KTTopicPublishTask", "", e);
            }
        }

        // Status 2 marks the draft as uploading.
        this.draft.status = 2;

        switch (this.draft.type) {
            case 0:
                // The time is stamped both before sending and on completion, so the next wait
                // counts from whichever happened later.
                lastUploadTime = System.currentTimeMillis();
                // A topic sends title, content, category and images; a reply sends content, images
                // and the original topic's id. Any other type sends nothing and never changes
                // state.
                TopicRequests.publishTopic(this.draft.title, this.draft.content, this.draft.category,
                        images, new KTNetRequestAdapter() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest request, boolean successful,
                                                             Object response, Object error) {
                                lastUploadTime = System.currentTimeMillis();
                                if (successful) {
                                    TopicPublishTask.this.setState(2, response);
                                } else {
                                    TopicPublishTask.this.setState(3, error);
                                }
                            }

                            @Override
                            public void onNetRequestProgress(KTNetRequest request, int totalBytes2Upload,
                                                             int uploadedBytes, int totalBytes2Download, int downloadedBytes) {
                                updateProgress(totalBytes2Upload, uploadedBytes, totalBytes2Download, downloadedBytes);
                            }

                        });
                break;
            case 1:
                lastUploadTime = System.currentTimeMillis();
                // Requires originalTopic to be set on every type 1 draft.
                TopicRequests.publishReply(this.draft.content, images,
                        this.draft.originalTopic.topicId, new KTNetRequestAdapter() {

                            @Override
                            public void onNetRequestComplete(KTNetRequest request, boolean successful,
                                                             Object response, Object error) {
                                lastUploadTime = System.currentTimeMillis();
                                if (successful) {
                                    TopicPublishTask.this.setState(2, response);
                                } else {
                                    TopicPublishTask.this.setState(3, error);
                                }
                            }

                            @Override
                            public void onNetRequestProgress(KTNetRequest request, int totalBytes2Upload,
                                                             int uploadedBytes, int totalBytes2Download, int downloadedBytes) {
                                updateProgress(totalBytes2Upload, uploadedBytes, totalBytes2Download, downloadedBytes);
                            }
                        });
                break;
        }
    }

    /**
     * event.obj is this task, so listeners such as PublishingTopicList can read its draft.
     */
    private void postProgress(int taskProgress) {
        if (this.draft == null) {
            return;
        }
        NotificationEvent event = new NotificationEvent(
                "kt.createtopic.progress");
        event.arg1 = taskProgress;
        event.obj = this;
        NotificationCenter.postNotification(event);
        KTLog.d("KTTopicPublishTask", "dbg.postNotification:" + "arg1=" + event.arg1 + ",obj=" + event.obj);
    }

    /**
     * Upload takes 80% of the bar when more than 5 KB is sent, else 50%, and download fills the
     * rest. Example: with 10240 bytes to send and 5120 written, 5120*80/10240 = 40. With 500 of
     * 1000 bytes read, 500*20/1000 = 10, for 50 in total. With nothing to upload, download alone
     * fills the full 100.
     */
    private void updateProgress(int bytes2BeWritten, int written, int totalLength, int read) {
        int writtenPercent = 50;
        if (bytes2BeWritten > 5 * 1024) {
            writtenPercent = 80;
        }

        // post progress
        progress = 0;
        if (bytes2BeWritten > 0) {
            // A zero upload size skips this term and so avoids dividing by zero. Integer division
            // truncates, e.g. 1 of 3 bytes at 50% gives 16.
            progress = written * writtenPercent / bytes2BeWritten;
        }
        if (totalLength > 0) {
            progress += read * (TASK_PROGRESS_MAX - (bytes2BeWritten != 0 ? writtenPercent : 0))
                    / totalLength;
        }

        postProgress(progress);
    }
}
