/*
 * Runs network requests on an executor and turns each one into a delivered result. A request is
 * answered by the first registered NetConnector that returns a response, then by NetCache, and
 * only then by the lazily created network connector. The response is parsed by the request's MIME
 * and model parsers, passed to the cache and to the response listeners, and completed on the
 * request. runningRequests tracks dispatched requests so that cancelTasksByTag can cancel them
 * along with queued tasks of the shared pool.
 */
package com.lanvotec.net;

import android.annotation.SuppressLint;
import android.os.Build;

import com.lanvotec.util.KTLog;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class KTNetDefaultDispatcher {
	private DelegatingConnector connection;

	/**
	 * Created on first use and shared by all worker threads; synchronized so concurrent first
	 * calls build only one connector.
	 */
	private synchronized DelegatingConnector getConnection() {
		if (connection == null) {
			connection = new DelegatingConnector(new ApacheConnector());
		}
		return connection;
	}

	private NetCache cacheHandler = new NetCache();

	private ArrayList<NetConnector> requestHandlers = new ArrayList<NetConnector>();

	private ArrayList<ResponseListener> responseHandlers = new ArrayList<ResponseListener>();
	private CopyOnWriteArrayList<KTNetRequest> runningRequests = new CopyOnWriteArrayList<KTNetRequest>();

	private static ThreadPoolExecutor threadPool;

	@SuppressLint("NewApi")
	private static synchronized ThreadPoolExecutor getThreadPool() {
		if (threadPool == null) {
			// Shared pool with 2 core threads, at most 3 threads, a 10-second idle timeout and
			// room for 50 queued tasks, so execute rejects once 3 tasks run and 50 wait. On API
			// level 9 and up, core threads may also time out.
			threadPool = new ThreadPoolExecutor(2, 3, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(50));
			if (Build.VERSION.SDK_INT > 8) {
				threadPool.allowCoreThreadTimeOut(true);
			}
			threadPool.setThreadFactory(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "ElmeTia Network Thread");
				}
			});
		}
		return threadPool;
	}

	class DispatchTask implements Runnable {
		KTNetRequest request;

		DispatchTask(KTNetRequest request) {
			this.request = request;
		}

		@Override
		public void run() {
			executeRequest(request, false);
		}
	}

	/**
	 * Uses the request's own executor when it has one, otherwise the shared pool, and returns true
	 * for every non-null request.
	 */
	public boolean dispatchRequest(KTNetRequest request) {
		if (request == null) {
			return false;
		}
		ExecutorService es = request.getmExecutorService();
		if (es == null) {
			es = getThreadPool();
		}
		DispatchTask task = new DispatchTask(request);
		synchronized (runningRequests) {
			try {
				runningRequests.add(request);
				NetUtils.log(request, "addedTask");
				es.execute(task);
			} catch (Exception ex) {
				// A rejected task runs at once on the caller's thread in cache-only mode, so it is
				// answered by handlers or the cache and never by the network.
				runningRequests.remove(request);
				NetUtils.log(request, "removedTask-QueueOverFlow");
				executeRequest(request, true);
			}
			// Each dispatch also drops cancelled or finished requests from the list; the lock
			// order here is runningRequests first, then this.
			purgeFinishedRequests();
		}
		return true;
	}

	private synchronized void purgeFinishedRequests() {
		ArrayList<KTNetRequest> removedList = null;
		for (KTNetRequest request : runningRequests) {
			if (request.isCancelled() || request.isFinished()) {
				if (removedList == null) {
					removedList = new ArrayList<KTNetRequest>();
				}
				removedList.add(request);
			}
		}
		if (removedList != null) {
			for (KTNetRequest r : removedList) {
				runningRequests.remove(r);
			}
		}
	}

	/**
	 * @param cacheOnly if true, the network is not used.
	 * @return true if the response was only used to update the cache and was not delivered.
	 */
	private boolean executeRequest(KTNetRequest request, boolean cacheOnly) {
		request.dispatchStart();
		// Without a model parser, the request completes as a failure with no models, before any
		// handler or network work.
		if (request.getModelParser() == null) {
			request.dispatchComplete(false, null, null);
			return false;
		}
		KTNetResponse response = null;
		if (requestHandlers != null) {
			for (NetConnector h : requestHandlers) {
				response = h.execute(request);
				if (response != null) {
					break;
				}
			}
		}
		if (response == null && cacheHandler != null) {
			response = cacheHandler.execute(request);
		}
		boolean isFromNetwork = false;
		// In cache-only mode a miss leaves response null, and the MIME and model parsers are still
		// called with null.
		if (response == null && !cacheOnly) {
			isFromNetwork = true;
			// stats
			NetUtils.log(request, "connect");
			long connT = System.currentTimeMillis();

			response = getConnection().execute(request);

			long connFinishT = System.currentTimeMillis();
			if (KTLog.isLogOn()) {
				NetUtils.log(request, "duration", (connFinishT - connT) + "ms");
			}
			NetUtils.log(request, "response");
		}

		Object mimeData = null;
		boolean success = false;
		Object successModel = null;
		Object failModel = null;
		KTNetMIMEDataParser mimeParser = request.getMIMEDataParser();
		if (mimeParser != null) {
			mimeData = mimeParser.parseMIMEData(request, response);
		}

		// check and parse model, dispatch response.
		KTNetModelParser modelParser = request.getModelParser();
		// checkSuccess decides which of the two parse methods is called; only one of them runs.
		success = modelParser.checkSuccess(request, response, mimeData);
		if (success) {
			successModel = modelParser.parseSuccessModel(request, response, mimeData);
		} else {
			failModel = modelParser.parseFailureModel(request, response, mimeData);
		}
		if (cacheHandler != null) {
			cacheHandler.onResponse(request, response, mimeData, success, successModel, failModel);
			if (request.getBooleanExtra("DefaultHandler.updateForCache", false)) {
				// a cache refresh only updates the cache and does not deliver the response.
				return true;
			}
		}
		if (responseHandlers != null) {
			for (ResponseListener h : responseHandlers) {
				h.onResponse(request, response, mimeData, success, successModel, failModel);
			}
		}
		// When the flag is set and there is no cache handler, the listeners still see the response
		// but the request is not completed.
		if (!request.getBooleanExtra("DefaultHandler.updateForCache", false)) {
			request.dispatchComplete(success, successModel, failModel);
		}
		// a response not fetched from the network is re-dispatched to refresh the cache.
		if (success && !isFromNetwork) {
			// Only stale download requests with a cache timeout are re-sent. The flag makes that
			// second pass update the cache and return before delivery.
			if (request instanceof KTNetDownloadRequest) {
				KTNetDownloadRequest downloadRequest = (KTNetDownloadRequest) request;
				if (downloadRequest.hasCacheTimeout() && downloadRequest.isStale()) {
					request.putExtra("DefaultHandler.updateForCache", true);
					downloadRequest.setRefresh(true);
					dispatchRequest(request);
				}
			}
		}
		// Returns true only on the cache-refresh pass; DispatchTask ignores the result.
		return false;
	}

	/**
	 * Null and duplicate handlers are ignored; handlers are consulted in the order they were
	 * added.
	 */
	public void addRequestHandler(NetConnector h) {
		if (h == null || requestHandlers.contains(h)) {
			return;
		}
		requestHandlers.add(h);
	}

	public void addResponseHandler(ResponseListener h) {
		if (h == null || responseHandlers.contains(h)) {
			return;
		}
		responseHandlers.add(h);
	}

	public boolean dispatchResponse(KTNetRequest request, KTNetResponse response) {

		return false;
	}

	/**
	 * Only the shared pool's queue is searched, so requests waiting on their own executor are
	 * reached only through runningRequests.
	 */
	public void cancelTasksByTag(int tag) {
		ThreadPoolExecutor iexecutors = getThreadPool();
		BlockingQueue<Runnable> queue = iexecutors.getQueue();
		// remove jobs in waiting queue;
		ArrayList<DispatchTask> waitingQueueRemovedList = null;
		// This class puts only DispatchTask objects on the shared pool, so the cast holds.
		// Matching tasks are cancelled, collected and removed from the pool after the loop.
		for (DispatchTask request : (BlockingQueue<DispatchTask>) (BlockingQueue<?>) queue) {
			KTNetRequest req = request.request;
			if (req.getTag() == tag) {
				NetUtils.log(req, "cancelFromWaitingQueue");
				req.cancel();
				if (waitingQueueRemovedList == null) {
					waitingQueueRemovedList = new ArrayList<DispatchTask>();
				}
				waitingQueueRemovedList.add(request);
			}
		}
		if (waitingQueueRemovedList != null) {
			for (DispatchTask t : waitingQueueRemovedList) {
				iexecutors.remove(t);
			}
			waitingQueueRemovedList.clear();
		}
		// remove jobs in running list
		synchronized (runningRequests) {
			KTLog.d("KTNetResponseDispatcher", "KTNet- debug cancel task");
			ArrayList<KTNetRequest> list = null;
			// Dispatched requests with the tag are cancelled and dropped from runningRequests.
			for (KTNetRequest request : runningRequests) {
				if (request.getTag() == tag) {
					request.cancel();
					NetUtils.log(request, "cancelFromTaskList");
					if (list == null) {
						list = new ArrayList<KTNetRequest>();
					}
					list.add(request);
				}
			}
			if (list != null) {
				for (KTNetRequest r : list) {
					runningRequests.remove(r);
				}
			}
		}
	}
}
