package com.elmetia.account.api;

import android.text.TextUtils;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.elmetia.core.ApiUrls;
import com.elmetia.model.Paginator;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicListResult;
import com.elmetia.model.UserModel;
import com.elmetia.net.NetManager;

/**
 * The account requests to the community server, one method per path:
 * <pre>
 * account/login/game            log in as the game's own user (login_user_id)                  UserModel
 * account/login/username        log in with username, password                                 UserModel
 * account/login/account         log in with account (username or email), password              UserModel
 * account/login/email           log in with email, password                                    UserModel
 * account/login/phone           log in with phone_regioncode, phone_number, password           UserModel
 * account/login/phone/code      log in with phone_regioncode, phone_number, verify_code        UserModel
 * account/login/phone/token     the same plus verify_token                                     UserModel
 * account/login/sns             log in with an SNS account (sns_type, sns_user_id)             UserModel
 * account/login/sso             log in with an account saved on the device (user_id, platform_login_code)  UserModel
 * account/login/quick           log in with the account of this device (device_id)             UserModel
 * account/register              register account (username or email), password, logged in     UserModel
 * account/register/phone        register phone_regioncode, phone_number, verify_code, password UserModel
 * account/password/reset        mail a password reset to account (username or email)           success only
 * account/password/reset/phone  set a new password with phone_regioncode, phone_number, verify_code, password  success only
 * account/password/change       change old_password to new_password                            success only
 * account/profile/save          save nickname, gender, city, birthday, newusername and the avatar file head_image  UserModel
 * account/avatar/upload         upload the avatar file head_image for user_token               UserModel
 * account/user/info             the profile of user_id                                         UserModel
 * account/email/check           whether email can be bound                                     {"result": &lt;0 taken, 1 bind, 2 set a password}
 * account/email/bind            bind email (user_id; password and username set when given)     {"result": 1 bound}
 * account/email/send            send the verification mail to email again                      {"result": 1 sent}
 * account/phone/check           whether phone_number (phone_regioncode) can be bound           {"result": &lt;0 registered, 1 bind, 2 set a password}
 * account/phone/code            send a verification code by SMS (phone_regioncode, phone_number, type)  success only
 * account/phone/bind            bind phone_number (phone_regioncode) with verify_code, and a password if given  {"result": 1 bound}
 * account/favorites             the topics user_id favorited (offset, count)                   Paginator "topics" of Topic
 * account/likes                 the players who liked user_id (since_id, offset, count)        Paginator "users" of UserModel, "time"
 * account/accounts              the player's accounts                                          Paginator "accounts" of UserModel
 * </pre>
 * Requests that change or read the player's own account carry the user_token (NetManager's
 * needsLogin). Methods that return an int dispatch the request and return its tag; methods that
 * return the request leave dispatching to the page (BasePage.sendRequest), which cancels it on
 * destroy.
 */
public class AccountApi {

	/**
	 * 游戏用户登录
	 * @param gameUserId 游戏自身的用户id
	 */
	public static int gameUserLogin(String gameUserId, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/game", adapter);
		request.addParameter("login_user_id", gameUserId);
		return NetManager.dispatch(request);
	}

	/**
	 * 用户名密码登录
	 */
	public static int usernameLogin(String username, String password, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/username", adapter);
		request.addParameter("username", username);
		request.addParameter("password", password);
		return NetManager.dispatch(request);
	}

	/**
	 * 账号密码登录
	 * @param account 用户名或邮箱
	 */
	public static int accountLogin(String account, String password, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/account", adapter);
		request.addParameter("account", account);
		request.addParameter("password", password);
		return NetManager.dispatch(request);
	}

	/**
	 * 邮箱密码登录
	 */
	public static int emailLogin(String email, String password, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/email", adapter);
		request.addParameter("email", email);
		request.addParameter("password", password);
		return NetManager.dispatch(request);
	}

	/**
	 * 手机号密码登录
	 * @param regionCode 国家区号, 如"86"
	 */
	public static int phoneLogin(String regionCode, String phoneNumber, String password, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/phone", adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("password", password);
		return NetManager.dispatch(request);
	}

	/**
	 * 手机号验证码登录
	 */
	public static int phoneCodeLogin(String regionCode, String phoneNumber, int verifyCode, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/phone/code", adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("verify_code", verifyCode);
		return NetManager.dispatch(request);
	}

	/**
	 * 手机号验证码登录, 带验证令牌
	 */
	public static int phoneTokenLogin(String regionCode, String phoneNumber, String verifyCode, String verifyToken,
			KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/phone/token", adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("verify_code", verifyCode);
		request.addParameter("verify_token", verifyToken);
		return NetManager.dispatch(request);
	}

	/**
	 * 第三方账号登录
	 * @param snsType 插件名, 如"facebook"
	 * @param snsUserId 第三方平台的用户id
	 */
	public static int snsLogin(String snsType, String snsUserId, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/sns", adapter);
		request.addParameter("sns_type", snsType);
		request.addParameter("sns_user_id", snsUserId);
		return NetManager.dispatch(request);
	}

	/**
	 * 单点登录: 用设备上保存的账号登录
	 * @param platformLoginCode 保存的账号的platform_login_code
	 */
	public static int ssoLogin(String userId, String platformLoginCode, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/sso", adapter);
		request.addParameter("user_id", userId);
		request.addParameter("platform_login_code", platformLoginCode);
		return NetManager.dispatch(request);
	}

	/**
	 * 快速登录: 用本设备的账号登录
	 */
	public static int quickLogin(String deviceId, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/login/quick", adapter);
		request.addParameter("device_id", deviceId);
		return NetManager.dispatch(request);
	}

	/**
	 * 注册并登录
	 * @param account 用户名或邮箱
	 */
	public static int register(String account, String password, KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/register", adapter);
		request.addParameter("account", account);
		request.addParameter("password", password);
		return NetManager.dispatch(request);
	}

	/**
	 * 手机号注册并登录
	 */
	public static int phoneRegister(String regionCode, String phoneNumber, String verifyCode, String password,
			KTNetRequestAdapter adapter) {
		KTNetRequest request = createLoginRequest("account/register/phone", adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("verify_code", verifyCode);
		request.addParameter("password", password);
		return NetManager.dispatch(request);
	}

	/**
	 * 找回密码: 服务器发送重置密码的邮件
	 * @param identifier 用户名或邮箱
	 */
	public static int resetPassword(String identifier, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/password/reset"), false, adapter);
		request.addParameter("account", identifier);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * 用手机验证码重置密码
	 */
	public static int resetPasswordByPhone(String regionCode, String phoneNumber, String verifyCode, String password,
			KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/password/reset/phone"), false, adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("verify_code", verifyCode);
		request.addParameter("password", password);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * 修改密码
	 */
	public static int changePassword(String oldPassword, String newPassword, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/password/change"), true, adapter);
		request.addParameter("old_password", oldPassword);
		request.addParameter("new_password", newPassword);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * 保存资料; 只发送profile里有值的项
	 * @param avatar jpeg头像, 可为空
	 */
	public static int saveProfile(UserModel profile, byte[] avatar, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/profile/save"), true, adapter);
		if (!TextUtils.isEmpty(profile.nickname)) {
			request.addParameter("nickname", profile.nickname);
		}
		if (profile.gender > 0) {
			request.addParameter("gender", profile.gender);
		}
		if (!TextUtils.isEmpty(profile.city)) {
			request.addParameter("city", profile.city);
		}
		if (!TextUtils.isEmpty(profile.birthday)) {
			request.addParameter("birthday", profile.birthday);
		}
		if (!TextUtils.isEmpty(profile.newUsername)) {
			request.addParameter("newusername", profile.newUsername);
		}
		request.addFile("head_image", avatar);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		request.setSuccessObject(new UserModel());
		return NetManager.dispatch(request);
	}

	/**
	 * 上传头像
	 * @param userToken 登录用户的token
	 * @param jpeg jpeg头像
	 */
	public static int uploadAvatar(String userToken, byte[] jpeg, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/avatar/upload"), false, adapter);
		request.addParameter("user_token", userToken);
		request.addFile("head_image", jpeg);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		request.setSuccessObject(new UserModel());
		return NetManager.dispatch(request);
	}

	/**
	 * 获取用户资料
	 * @param options 缓存选项, 可为空
	 */
	public static int fetchUserInfo(NetManager.RequestOptions options, String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(getRequestPrefix(), options, true, adapter);
		request.addParameter("user_id", userId);
		request.setSuccessObject(new UserModel());
		return NetManager.dispatch(request);
	}

	/**
	 * The URL of the profile request, under which its cached answers are kept (NetUtils.removeByPrefix).
	 */
	public static String getRequestPrefix() {
		return ApiUrls.resolve("account/user/info");
	}

	/**
	 * 检查邮箱能否绑定, 成功时为JSON, "result": 小于0已被使用, 1可直接绑定, 2需先设置密码
	 * @param userId 绑定的账号, 为空时是登录用户
	 */
	public static int checkEmail(String email, String userId, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/email/check"), true, adapter);
		request.addParameter("email", email);
		request.addParameter("user_id", userId);
		return NetManager.dispatch(request);
	}

	/**
	 * 绑定邮箱, 成功时为JSON, "result"为1时绑定成功
	 * @param userId 绑定的账号, 为空时是登录用户
	 * @param password 账号还没有密码时设置的密码, 可为空
	 * @param username 账号还没有用户名时设置的用户名, 可为空
	 */
	public static int bindEmail(String email, String userId, String password, String username, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/email/bind"), true, adapter);
		request.addParameter("email", email);
		request.addParameter("user_id", userId);
		request.addParameter("password", password);
		request.addParameter("username", username);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * 重新发送邮箱验证邮件, 成功时为JSON, "result"为1时已发送
	 */
	public static KTNetRequest sendBindEmail(String email, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/email/send"), true, adapter);
		request.addParameter("email", email);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return request;
	}

	/**
	 * 检查手机号能否绑定, 成功时为JSON, "result": 小于0已被注册, 1新号码, 2需要验证
	 */
	public static int checkPhoneRegistered(String phoneNumber, String regionCode, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/phone/check"), true, adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		return NetManager.dispatch(request);
	}

	/**
	 * 发送短信验证码
	 * @param regionCode 国家区号, 如"86"
	 * @param type 验证码的用途: 1注册, 2重置密码, 3绑定手机
	 */
	public static KTNetRequest sendVerifyCode(String regionCode, String phoneNumber, int type, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/phone/code"), true, adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("type", type);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return request;
	}

	/**
	 * 绑定手机号, 成功时为JSON, "result"为1时绑定成功
	 * @param regionCode 国家区号
	 * @param verifyCode 短信验证码 (sendVerifyCode type 3)
	 * @param password 账号还没有密码时设置的密码, 可为空
	 */
	public static int bindPhone(String regionCode, String phoneNumber, String verifyCode, String password,
			KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/phone/bind"), true, adapter);
		request.addParameter("phone_regioncode", regionCode);
		request.addParameter("phone_number", phoneNumber);
		request.addParameter("verify_code", verifyCode);
		request.addParameter("password", password);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		return NetManager.dispatch(request);
	}

	/**
	 * 用户收藏的话题
	 */
	public static KTNetRequest getFavoritedTopics(String userId, int offset, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/favorites"), true, adapter);
		request.addParameter("user_id", userId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		request.setSuccessObject(new Paginator<Topic>("topics", Topic.class));
		return request;
	}

	/**
	 * 赞过用户的玩家, 带本次查询的时间"time"
	 * @param sinceId 上次查询的id, "0"为全部
	 */
	public static int queryUserLikes(String userId, String sinceId, int offset, int count, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/likes"), true, adapter);
		request.addParameter("user_id", userId);
		request.addParameter("since_id", sinceId);
		request.addParameter("offset", offset);
		request.addParameter("count", count);
		request.setSuccessObject(new Paginator<UserModel>("users", UserModel.class));
		return NetManager.dispatch(request);
	}

	/**
	 * 玩家的账号列表
	 */
	public static int getAccountInfo(KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve("account/accounts"), true, adapter);
		request.setSuccessObject(new TopicListResult("accounts", UserModel.class));
		return NetManager.dispatch(request);
	}

	/**
	 * A login or registration: posted, no user_token, answered with the logged-in UserModel.
	 */
	private static KTNetRequest createLoginRequest(String path, KTNetRequestAdapter adapter) {
		KTNetRequest request = NetManager.createRequest(ApiUrls.resolve(path), false, adapter);
		request.setHttpMethod(KTNetRequest.HTTPMETHOD_POST);
		request.setSuccessObject(new UserModel());
		return request;
	}
}
