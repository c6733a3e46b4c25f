package com.elmetia.core;

import android.widget.AbsListView;

import com.lanvotec.util.TaskQueue;

import java.util.List;

/**
 * Supplies the rows of a list that shows the tasks of one TaskQueue (one row per task still
 * running), and keeps them up to date while the list is shown.
 */
public abstract class TaskListProvider {

	/**
	 * The queue whose tasks are listed.
	 */
	public abstract TaskQueue getManager();

	/**
	 * Builds the rows for the queue's current tasks; the provider follows the tasks' progress
	 * in listView until release.
	 */
	public abstract List<ListItem> loadItems(AbsListView listView);

	/**
	 * The list is shown again.
	 */
	public abstract void onResume();

	/**
	 * The list is gone: stop following the tasks.
	 */
	public abstract void release();
}
