/*
 * Each method builds its request the same way: NetManager.createRequest with the path resolved by
 * ApiUrls, then addParameter calls, then setSuccessObject with the model the response is read
 * into. Calls that create, change, delete or report also set HTTP method code 1. Methods returning
 * an int dispatch the request at once and return NetManager's tag. Methods returning a
 * KTNetRequest leave the request unsent, so the caller can still add parameters before sending it.
 * Four private helpers share the repeated work: postTopicAction and postReplyAction for one-id
 * actions, dispatchUserList for the player's own lists, and addImages for multipart uploads.
 */
package com.elmetia.topic.request;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.net.KTNetRequestListener;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.Answer;
import com.elmetia.model.Collection2;
import com.elmetia.model.FeedModel;
import com.elmetia.model.HotKeyword;
import com.elmetia.model.JsonModel;
import com.elmetia.model.Paginator;
import com.elmetia.model.PermissionModel;
import com.elmetia.model.Reply;
import com.elmetia.model.SearchResult;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicStateList;
import com.elmetia.model.TopicWrapper;
import com.elmetia.model.UserModel;
import com.elmetia.model.VideoModel;
import com.elmetia.model.Vote;
import com.elmetia.net.NetManager;
import com.elmetia.net.NetManager.RequestOptions;
import com.elmetia.pagination.TopicFeed;
import com.elmetia.pagination.TopicReplyPagination;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * The community's requests: topics, their replies and sub-replies (answers), votes, reports,
 * search, the player's own posts, publishing, the home feed and the player lists.
 * <p>
 * Most methods send the request and return its tag (NetManager.dispatch); those returning a
 * KTNetRequest leave it unsent, for the page to send with sendRequest/addRequest.
 * <p>
 * Paths (under ApiUrls' root) and, for lists, the key of their items:
 * <ul>
 * <li>topic/list ("topics", TopicWrapper; type "recommended"/"video" for those tabs),
 * topic/topped ("topics", Topic),
 * topic/states ("states", Topic.TopicState), topic/get (a Topic), topic/view,
 * topic/collections ("collections", Collection2), topic/hot (a TopicFeed)</li>
 * <li>topic/create (a Topic), topic/delete, topic/like, topic/unlike, topic/favorite,
 * topic/unfavorite, topic/manage, topic/vote (a Vote), topic/report,
 * topic/permissions (a PermissionModel)</li>
 * <li>topic/reply/list ("replies", Reply), topic/reply/create (a TopicReplyPagination),
 * topic/reply/delete, topic/reply/like, topic/reply/unlike, topic/reply/report,
 * topic/reply/detail (a Reply with its answers)</li>
 * <li>topic/reply/answer/list ("answers", Answer), topic/reply/answer/create
 * ({"reply_answer_id"}), topic/reply/answer/delete</li>
 * <li>topic/search ("topics", TopicWrapper), topic/search/suggest (a SearchResult),
 * topic/search/hot ("keywords", HotKeyword)</li>
 * <li>topic/user/topics ("topics", Topic), topic/user/inreview ("topics", Topic),
 * topic/user/replies ("feeds", FeedModel), topic/user/notifications ("feeds", FeedModel)</li>
 * <li>topic/video/upload (a VideoModel: video_id, token, key), topic/video/report</li>
 * <li>user/list ("users", UserModel), user/hot ("users", UserModel),
 * user/active ("users", UserModel)</li>
 * </ul>
 */
public class TopicRequests {
	/**
	 * The cached topic lists carry like, favourite and reply counts; NetUtils.removeByPrefix with
	 * this drops them once one of those changes.
	 */
	public static String getCachePrefix() {
		// This is resolved the same way as the URL in getTopicList. getRecommendedTopics and
		// getVideoTopics build on that same request, so all three tabs share this path.
		return ApiUrls.resolve("topic/list");
	}

	/**
	 * 获取话题列表, 成功时为TopicWrapper的Paginator
	 * @param categoryId 分类id, 0 为全部
	 * @param offset 起始位置
	 * @param count 数量
	 */
	public static KTNetRequest getTopicList(int categoryId, int offset, int count, RequestOptions options, KTNetRequestAdapter adapter) {
		// The request is returned unsent. getRecommendedTopics and getVideoTopics rely on this to
		// add their "type" parameter before the page sends it.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/list"), options, false, adapter);
		request.addParameter("category", categoryId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// The Paginator reads the "topics" array of the response into TopicWrapper items.
		// topic/topped reads the same key into plain Topic items instead.
		request.setSuccessObject(new Paginator<JsonModel>("topics", TopicWrapper.class));
		return request;
	}

	/**
	 * 推荐话题列表, 成功时为TopicWrapper的Paginator
	 * The Recommended tab: topic/list with type "recommended".
	 */
	public static KTNetRequest getRecommendedTopics(int categoryId, int offset, int count, RequestOptions options, KTNetRequestAdapter adapter) {
		// Every parameter of getTopicList is kept. Only "type" is added, which is possible because
		// the request has not been sent yet.
		KTNetRequest request = getTopicList(categoryId, offset, count, options, adapter);
		request.addParameter("type", "recommended");
		return request;
	}

	/**
	 * 视频话题列表, 成功时为TopicWrapper的Paginator
	 * The Video tab: topic/list with type "video".
	 * @param categoryId 分类id, 0 为全部
	 */
	public static KTNetRequest getVideoTopics(RequestOptions options, int offset, int count, int categoryId, KTNetRequestAdapter adapter) {
		// The parameter order differs from getTopicList: options comes first and categoryId last.
		// Callers must pass them in this order, and they are reordered here.
		KTNetRequest request = getTopicList(categoryId, offset, count, options, adapter);
		request.addParameter("type", "video");
		return request;
	}

	/**
	 * 获取置顶话题, 成功时为Topic的Paginator
	 * @param categoryId 分类id, 0 为全部
	 */
	public static KTNetRequest getToppedTopics(int categoryId, int offset, int count, RequestOptions options, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/topped"), options, false, adapter);
		request.addParameter("category", categoryId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// The items are Topic, not TopicWrapper as in topic/list. A page mixing both lists has to
		// handle the two types.
		request.setSuccessObject(new Paginator<JsonModel>("topics", Topic.class));
		return request;
	}

	/**
	 * 获取话题的用户状态(赞, 收藏, 回复, 分享奖励), 成功时为TopicStateList
	 * @param topicIds 逗号分隔的话题id
	 * @param options 缓存选项, 可为空
	 */
	public static int getTopicSummaries(String topicIds, RequestOptions options, KTNetRequestAdapter adapter) {
		// One request covers many topics. For example, topicIds "12,15,20" returns the states of
		// all three in one TopicStateList.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/states"), options, true, adapter);
		request.addParameter("topic_ids", topicIds);
		request.setSuccessObject(new TopicStateList());
		return NetManager.dispatch(request);
	}

	/**
	 * 获取话题详情, 成功时为Topic
	 */
	public static int getTopic(long topicId, KTNetRequestAdapter adapter) {
		// This overload takes no RequestOptions, so the topic detail is fetched without cache
		// options.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/get"), true, adapter);
		request.addParameter("topic_id", topicId);
		request.setSuccessObject(new Topic());
		return NetManager.dispatch(request);
	}

	/**
	 * 统计话题浏览次数
	 */
	public static int countTopicView(int gameId, int topicId, KTNetRequestAdapter adapter) {
		// No success object is set, so only the outcome of the request reaches the adapter. The
		// ids here are int, while getTopic takes a long.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/view"), false, adapter);
		request.addParameter("game_id", gameId);
		request.addParameter("topic_id", topicId);
		return NetManager.dispatch(request);
	}

	/**
	 * 获取专题列表, 成功时为Collection2的Paginator
	 */
	public static int getCollections(KTNetRequestAdapter adapter) {
		// The request takes no parameters and is dispatched at once.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/collections"), false, adapter);
		request.setSuccessObject(new Paginator<JsonModel>("collections", Collection2.class));
		return NetManager.dispatch(request);
	}

	/**
	 * 获取首页热门内容, 成功时为TopicFeed
	 */
	public static KTNetRequest createHotRequest(RequestOptions options, KTNetRequestAdapter adapter) {
		// The response is read into a single TopicFeed, not a Paginator. The caller sends the
		// request itself.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/hot"), options, false, adapter);
		request.setSuccessObject(new TopicFeed());
		return request;
	}

	/**
	 * 发表话题, 成功时为Topic
	 * @param images JPEG图片, 可为空
	 */
	public static int publishTopic(String title, String content, int category, ArrayList<byte[]> images, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/create"), true, adapter);
		request.addParameter("title", title);
		request.addParameter("content", content);
		request.addParameter("category", category);
		// A null or empty images list adds no file fields, so a text-only topic needs no special
		// case.
		addImages(request, images);
		// This is the same method code used by the other create, delete and report calls in this
		// class.
		request.setHttpMethod(1);
		request.setSuccessObject(new Topic());
		return NetManager.dispatch(request);
	}

	/**
	 * Delete and favourite take a long topic id, while like and unlike take a String.
	 * postTopicAction accepts an Object, so both types are sent unchanged as "topic_id".
	 */
	public static int deleteTopic(long topicId, KTNetRequestAdapter adapter) {
		return postTopicAction("topic/delete", topicId, adapter);
	}

	public static int likeTopic(String topicId, KTNetRequestAdapter adapter) {
		return postTopicAction("topic/like", topicId, adapter);
	}

	public static int unlikeTopic(String topicId, KTNetRequestAdapter adapter) {
		return postTopicAction("topic/unlike", topicId, adapter);
	}

	public static int favoriteTopic(long topicId, KTNetRequestAdapter adapter) {
		return postTopicAction("topic/favorite", topicId, adapter);
	}

	public static int unfavoriteTopic(long topicId, KTNetRequestAdapter adapter) {
		return postTopicAction("topic/unfavorite", topicId, adapter);
	}

	/**
	 * 管理话题 (版主)
	 * @param action lock, unlock, highlight, unhighlight, top 或 untop
	 */
	public static int manageTopic(long topicId, String action, KTNetRequestAdapter adapter) {
		// The action string is passed through as given, with no check here against the values
		// listed above.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/manage"), true, adapter);
		request.addParameter("topic_id", topicId);
		request.addParameter("action", action);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * 投票, 成功时为Vote (新的计数)
	 * @param optionIds 逗号分隔的选项序号, 从1开始
	 */
	public static int submitVote(String topicId, String optionIds, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/vote"), true, adapter);
		request.addParameter("topic_id", topicId);
		// For example, ticking the first and third options sends "1,3". The Vote parsed from the
		// reply holds the new counts.
		request.addParameter("options", optionIds);
		request.setHttpMethod(1);
		request.setSuccessObject(new Vote());
		return NetManager.dispatch(request);
	}

	/**
	 * 举报话题
	 * @param reportType 举报类型 (KTBaseInfo.ReportType.reportType)
	 */
	public static KTNetRequest reportTopic(long topicId, String reportType, KTNetRequestAdapter adapter) {
		// The request is left unsent for the caller to send. reportTopicReply does the same for
		// replies.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/report"), true, adapter);
		request.addParameter("topic_id", topicId);
		request.addParameter("report_type", reportType);
		request.setHttpMethod(1);
		return request;
	}

	/**
	 * 获取当前玩家的社区权限, 成功时为PermissionModel
	 */
	public static int requestPermissions(String gameId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/permissions"), true, adapter);
		request.addParameter("game_id", gameId);
		request.setSuccessObject(new PermissionModel());
		return NetManager.dispatch(request);
	}

	/**
	 * 获取话题的回复, 成功时为Reply的Paginator
	 * @param sort 排序方式
	 */
	public static int getReplies(long topicId, int offset, int count, int sort, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/list"), true, adapter);
		request.addParameter("topic_id", topicId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// sort is passed through as an int, with no mapping or check in this method.
		request.addParameter("sort", sort);
		request.setSuccessObject(new Paginator<JsonModel>("replies", Reply.class));
		return NetManager.dispatch(request);
	}

	/**
	 * 回复话题, 成功时为TopicReplyPagination (topic_id)
	 * @param images JPEG图片, 可为空
	 */
	public static int publishReply(String content, ArrayList<byte[]> images, long topicId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/create"), true, adapter);
		request.addParameter("topic_id", topicId);
		request.addParameter("content", content);
		addImages(request, images);
		request.setHttpMethod(1);
		// The response is read with the "replies" key into Reply items, the same key that
		// topic/reply/list uses.
		request.setSuccessObject(new TopicReplyPagination("replies", Reply.class));
		return NetManager.dispatch(request);
	}

	public static int deleteReply(long topicId, long replyId, KTNetRequestAdapter adapter) {
		// Both ids are required: the reply is addressed through the topic it belongs to.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/delete"), true, adapter);
		request.addParameter("topic_id", topicId);
		request.addParameter("reply_id", replyId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	public static int likeReply(long replyId, long topicId, KTNetRequestAdapter adapter) {
		// The order is replyId first, then topicId. This matches postReplyAction, which sends them
		// as "reply_id" and "topic_id".
		return postReplyAction("topic/reply/like", replyId, topicId, adapter);
	}

	public static int unlikeReply(long replyId, long topicId, KTNetRequestAdapter adapter) {
		return postReplyAction("topic/reply/unlike", replyId, topicId, adapter);
	}

	/**
	 * 举报回复
	 * @param reportType 举报类型 (KTBaseInfo.ReportType.reportType)
	 */
	public static KTNetRequest reportTopicReply(long replyId, String reportType, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/report"), true, adapter);
		// Unlike liking or deleting a reply, a report sends only "reply_id", with no "topic_id".
		request.addParameter("reply_id", replyId);
		request.addParameter("report_type", reportType);
		request.setHttpMethod(1);
		return request;
	}

	/**
	 * 按楼中楼回复id获取它所在的回复及其楼中楼回复, 成功时为Reply
	 */
	public static int requestReplyDetail(long replyAnswerId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/detail"), true, adapter);
		// The lookup uses the sub-reply's id, but the parsed result is its parent Reply together
		// with its answers.
		request.addParameter("reply_answer_id", replyAnswerId);
		request.setSuccessObject(new Reply());
		return NetManager.dispatch(request);
	}

	/**
	 * 获取回复的楼中楼回复, 成功时为Answer的Paginator
	 */
	public static int loadSubReplies(long replyId, int offset, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/answer/list"), true, adapter);
		request.addParameter("reply_id", replyId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// The Paginator reads the "answers" array into Answer items.
		request.setSuccessObject(new Paginator<JsonModel>("answers", Answer.class));
		return NetManager.dispatch(request);
	}

	/**
	 * 发表楼中楼回复, 成功时为JSONObject (reply_answer_id)
	 * @param targetAnswerId 被回复的楼中楼回复id, 0 为直接回复该回复
	 */
	public static int createSubReply(long replyId, String content, long targetAnswerId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/answer/create"), true, adapter);
		request.addParameter("reply_id", replyId);
		request.addParameter("content", content);
		// The value 0 is sent like any other id. The server reads it as a direct reply to the
		// reply.
		request.addParameter("target_answer_id", targetAnswerId);
		request.setHttpMethod(1);
		// No success object is set. The new "reply_answer_id" reaches the adapter in the raw
		// response.
		return NetManager.dispatch(request);
	}

	public static int deleteSubReply(long replyAnswerId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/reply/answer/delete"), true, adapter);
		request.addParameter("reply_answer_id", replyAnswerId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * 搜索话题, 成功时为TopicWrapper的Paginator
	 * @param updateTime 上一页的时间, 首页为0
	 */
	public static KTNetRequest searchTopics(int page, String keyword, int offset, int count, long updateTime, KTNetRequestAdapter adapter) {
		// This overload returns an unsent paged search on topic/search. The three-argument
		// searchTopics below dispatches to topic/search/suggest instead, so the two overloads use
		// different paths.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/search"), false, adapter);
		request.addParameter("page", page);
		request.addParameter("keyword", keyword);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// updateTime is sent as "time" on every page. Pass 0 for the first page, then the time of
		// the previous page.
		request.addParameter("time", updateTime);
		request.setSuccessObject(new Paginator<JsonModel>("topics", TopicWrapper.class));
		return request;
	}

	/**
	 * 输入时的搜索建议, 成功时为SearchResult
	 */
	public static int searchTopics(String keyword, String count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/search/suggest"), false, adapter);
		request.addParameter("keyword", keyword);
		// count is a String here, and it is added as given.
		request.addParameter("count", count);
		request.setSuccessObject(new SearchResult());
		return NetManager.dispatch(request);
	}

	/**
	 * 热门搜索词, 成功时为HotKeyword的Paginator
	 */
	public static KTNetRequest requestHotKeywords(String count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/search/hot"), false, adapter);
		// The request is left unsent, with count as a String, as in the suggest call.
		request.addParameter("count", count);
		request.setSuccessObject(new Paginator<JsonModel>("keywords", HotKeyword.class));
		return request;
	}

	/**
	 * 玩家发表的话题, 成功时为Topic的Paginator
	 * @param updateTime 上一页的时间, 首页为0
	 */
	public static int getUserTopics(String userId, int offset, int count, long updateTime, KTNetRequestListener listener) {
		// updateTime is forwarded as given. Any value of 0 or more is sent, and dispatchUserList
		// drops only negative values.
		return dispatchUserList("topic/user/topics", userId, offset, count, updateTime, Topic.class, "topics", listener);
	}

	/**
	 * 玩家审核中的话题, 成功时为Topic的Paginator
	 */
	public static int getInReviewTopics(String userId, int offset, int count, long updateTime, KTNetRequestListener listener) {
		return dispatchUserList("topic/user/inreview", userId, offset, count, updateTime, Topic.class, "topics", listener);
	}

	/**
	 * 玩家的回复, 成功时为FeedModel的Paginator
	 */
	public static int getUserReplies(String userId, int offset, int count, KTNetRequestListener listener) {
		// The value -1 makes dispatchUserList leave out "time" entirely, so replies and
		// notifications page by offset only.
		return dispatchUserList("topic/user/replies", userId, offset, count, -1, FeedModel.class, "feeds", listener);
	}

	/**
	 * 回复玩家的消息, 成功时为FeedModel的Paginator
	 */
	public static int getReplyNotifications(String userId, int offset, int count, KTNetRequestListener listener) {
		return dispatchUserList("topic/user/notifications", userId, offset, count, -1, FeedModel.class, "feeds", listener);
	}

	/**
	 * 申请上传视频, 成功时为VideoModel (video_id, token, key)
	 * @param duration 时长
	 * @param size 文件大小
	 * @param signType 视频签名, 可为空
	 */
	public static int requestVideoUpload(long duration, long size, int category, int width, int height, String title, String content, String signType, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/video/upload"), true, adapter);
		request.addParameter("duration", duration);
		request.addParameter("size", size);
		request.addParameter("category", category);
		request.addParameter("width", width);
		request.addParameter("height", height);
		request.addParameter("title", title);
		request.addParameter("content", content);
		// signType is sent under the key "signdata". It may be null.
		request.addParameter("signdata", signType);
		request.setHttpMethod(1);
		request.setSuccessObject(new VideoModel());
		return NetManager.dispatch(request);
	}

	/**
	 * 报告视频上传结果
	 * @param result 1 成功, -1 失败, 0 取消
	 * @param context 上传插件给出的信息, 可为空
	 */
	public static int reportVideoUpload(int videoId, int result, Map<String, Object> context, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("topic/video/report"), true, adapter);
		request.addParameter("video_id", videoId);
		request.addParameter("result", result);
		// When context is null, no "context" parameter is sent. Otherwise the map becomes one JSON
		// string, so a map holding code=3 is sent as {"code":3}.
		if (context != null) {
			request.addParameter("context", new JSONObject(context).toString());
		}
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * 本游戏的玩家, 成功时为UserModel的Paginator
	 * @param updateTime 上一页的时间, 首页为0
	 */
	public static KTNetRequest fetchUsers(RequestOptions options, int offset, int count, long updateTime, KTNetRequestAdapter adapter) {
		// The request is left unsent, with "time" always included. Pass 0 for the first page.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("user/list"), options, true, adapter);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		request.addParameter("time", updateTime);
		request.setSuccessObject(new Paginator<JsonModel>("users", UserModel.class));
		return request;
	}

	/**
	 * 人气玩家, 成功时为UserModel的Paginator
	 */
	public static KTNetRequest fetchHotPlayers(RequestOptions options, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("user/hot"), options, true, adapter);
		request.setSuccessObject(new Paginator<JsonModel>("users", UserModel.class));
		return request;
	}

	/**
	 * 活跃玩家, 成功时为UserModel的Paginator
	 */
	public static KTNetRequest createActiveUsersRequest(RequestOptions options, int count, KTNetRequestAdapter adapter) {
		// Only count is sent, and the caller sends the request itself.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("user/active"), options, false, adapter);
		request.addParameter("count", count);
		request.setSuccessObject(new Paginator<JsonModel>("users", UserModel.class));
		return request;
	}

	/**
	 * topicId is an Object so that both the String ids (like, unlike) and the long ids (delete,
	 * favourite) can share this one helper.
	 */
	private static int postTopicAction(String path, Object topicId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve(path), true, adapter);
		request.addParameter("topic_id", topicId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	private static int postReplyAction(String path, long replyId, long topicId, KTNetRequestAdapter adapter) {
		// No success object is set, so callers receive only whether the action succeeded.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve(path), true, adapter);
		request.addParameter("reply_id", replyId);
		request.addParameter("topic_id", topicId);
		request.setHttpMethod(1);
		return NetManager.dispatch(request);
	}

	/**
	 * A negative updateTime sends none.
	 */
	private static int dispatchUserList(String path, String userId, int offset, int count, long updateTime,
			Class itemClass, String listKey, KTNetRequestListener listener) {
		// No adapter is given. Responses reach the caller through the listener added below
		// instead, and a null listener sends the request with no one notified.
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve(path), true, null);
		if (listener != null) {
			request.addListener(listener);
		}
		request.addParameter("user_id", userId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		// The value 0 passes this check and is sent, so only the -1 from getUserReplies and
		// getReplyNotifications leaves "time" out.
		if (updateTime >= 0) {
			request.addParameter("time", updateTime);
		}
		// The response key and item type come from the caller. For example, "feeds" and FeedModel
		// read the replies and notifications lists.
		request.setSuccessObject(new Paginator<JsonModel>(listKey, itemClass));
		return NetManager.dispatch(request);
	}

	/**
	 * Each image goes in its own multipart field, "image1", "image2" and so on.
	 */
	private static void addImages(KTNetRequest request, ArrayList<byte[]> images) {
		// A null list counts as 0 images. Numbering starts at 1, so three images go in "image1",
		// "image2" and "image3", in list order.
		int count = images == null ? 0 : images.size();
		for (int i = 0; i < count; i++) {
			request.addFile("image" + (i + 1), images.get(i));
		}
	}
}
