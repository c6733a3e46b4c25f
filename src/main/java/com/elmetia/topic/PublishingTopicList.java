/*
 * Provides one shared list provider that shows the unfinished topic publish tasks from the topic
 * task queue as queued cells, and pushes upload progress into the matching cell. loadItems takes a
 * snapshot of the queue, remembers the list view and subscribes to "kt.createtopic.progress"
 * events. update handles each of those events by finding the cell tagged with the task's draft
 * topicId and forwarding the percentage to it. release drops the view and unsubscribes, and
 * progress events that arrive afterwards are ignored.
 */
package com.elmetia.topic;

import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.Task;
import com.lanvotec.util.TaskQueue;
import com.elmetia.core.ListItem;
import com.elmetia.core.TaskListProvider;
import com.elmetia.core.helper.PageUtils;
import com.elmetia.feed.cell.QueuedTaskCell;
import com.elmetia.draft.TopicActions;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 列出正在发表 列表
 */
public class PublishingTopicList extends TaskListProvider implements Observer {

    /**
     * Created lazily; getInstance is synchronized so two threads calling it first still share one
     * object.
     */
    private static PublishingTopicList instance;

    /**
     * Set by loadItems and cleared by release; update uses null here to mean the screen is gone.
     */
    private AbsListView listView;

    public static synchronized PublishingTopicList getInstance() {
        if (instance == null) {
            instance = new PublishingTopicList();
        }
        return instance;
    }

    private PublishingTopicList() {
    }

    @Override
    public TaskQueue getManager() {
        return TopicActions.getTaskQueue();
    }

    @Override
    public List<ListItem> loadItems(AbsListView listView) {
        {
            this.listView = listView;
            List<Task> tasks = getManager().getTasks();
            List<ListItem> items = new ArrayList<ListItem>();
            for (Task task : tasks) {
                if (!task.isFinished()) {
                    // The cast assumes every task in this queue is a TopicPublishTask; finished
                    // tasks are skipped, so only pending or running uploads are listed.
                    items.add(new QueuedTaskCell(null, (TopicPublishTask) task));
                }
            }
            NotificationCenter.addObserver(this, "kt.createtopic.progress");
            return items;
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void release() {
        listView = null;
        NotificationCenter.removeObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (null != data && data instanceof NotificationEvent) {
            NotificationEvent event = (NotificationEvent) data;
            if (event.matchesName("kt.createtopic.progress")) {

                // 已经销毁的界面不再更新
                if (null == listView) {
                    return;
                }

                // The event's obj is the publishing task itself, as posted by
                // TopicPublishTask.postProgress.
                TopicPublishTask publisher = (TopicPublishTask) event.obj;
                // A finished task may already have had its draft cleared by reset, so this check
                // comes before publisher.draft is read.
                if (!publisher.isFinished()) {
                    // Cells are matched by a tag equal to the draft's topicId as a string, e.g.
                    // topicId 42 looks up tag "42".
                    QueuedTaskCell cell = (QueuedTaskCell) PageUtils.findItemByTag(listView,
                            String.valueOf(publisher.draft.topicId));
                    if (null != cell) {
                        KTLog.d("", "dbg.update:arg1=" + event.arg1 + ",obj=" + event.obj);
                        // Passes code 1 with the percentage from arg1, together with the cell's
                        // current view in the list.
                        cell.onEvent(1, event.arg1, PageUtils.findViewForItem(listView, cell));
                    }
                }
            }
        }

    }
}
