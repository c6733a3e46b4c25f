/*
 * Base class for queued work. attach records a TaskQueue and submits the task to it, the queue
 * calls execute3 on its worker thread, and subclasses report the outcome with setState. setState
 * forwards every actual change to the queue and from there to the on* hooks.
 */
package com.lanvotec.util;

public abstract class Task {

	// 0 waiting, 1 running, 2 succeeded, 3 failed, 4 canceled, 5 rejected
	public String tag;
	public int state = 0;
	public long createdAt = System.currentTimeMillis();;
	private TaskQueue queue;

	protected void execute3() {

	}

	protected void setState(int state, Object extra) {
		if (this.state != state) {
			int old = this.state;
			this.state = state;
			queue.onStateChanged(this, old, state, extra);
		}
	}

	public boolean isFinished() {
		return this.state == 2 || this.state == 3 || this.state == 4
				|| this.state == 5;
	}

	public void cancel() {
		setState(4, null);
	}

	/**
	 * cancel and setState depend on this call having run first, since they call into the stored
	 * queue.
	 */
	public void attach(TaskQueue queue) {
		this.queue = queue;
		this.queue.submit(this);
	}

	protected void onSuccess(Object extra) {

	}

	protected void onFailure(Object extra) {

	}

	protected void onCancel(int previousState) {

	}

	protected void onReject(int queueSize) {

	}
}
