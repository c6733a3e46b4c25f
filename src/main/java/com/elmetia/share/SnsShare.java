/*
 * Posts shared content to a social network and builds the menu used to choose one. shareToSns
 * fills in the text, title and link from fallbacks. The network's "image.path.type" and
 * "image.type" properties then decide whether the image goes out as a URL, a cached file path or a
 * loaded Bitmap, or whether there is no image at all. Every branch ends in KTSNS.postStatus, which
 * uses one callback for its results. That callback shows toasts, logs analytics, requests a share
 * reward and forwards to the content's callback. showShareDialog gathers the share targets, and
 * optionally the invite targets, into a menu. Picking an item either posts an invite notification
 * or calls shareToSns.
 */
package com.elmetia.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MenuItem;

import com.lanvotec.image.ImageCache;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;
import com.lanvotec.plugin.KTPlugin;
import com.lanvotec.plugin.KTPluginError;
import com.lanvotec.plugin.KTPluginExecutor;
import com.lanvotec.plugin.sns.KTSNS;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapLoadCallback;
import com.elmetia.analytics.EventTracker;
import com.elmetia.cache.BitmapCaches;
import com.elmetia.core.AppConfig;
import com.elmetia.core.CommunityManager;
import com.elmetia.core.FeatureFlags;
import com.elmetia.core.NetworkUtil;
import com.elmetia.core.RewardCenter;
import com.elmetia.core.SdkCore;
import com.elmetia.core.api.ServerApi;
import com.elmetia.core.helper.MenuPopup;
import com.elmetia.model.GameRewardModel;
import com.elmetia.model.KTBaseInfo;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.tools.CommonUtils;
import com.elmetia.widget.menu.CountryAdapter;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;

public class SnsShare {
	public static void shareToSns(final BasePage page, final String snsName, final String snsKey, final Object attachment,
			final ShareContent content) {
		// The loading indicator starts here, and each posting branch hides it right before calling
		// postStatus; a branch that finds the page null or destroyed returns without posting.
		page.scheduleLoading(true, true);
		// Fallback order: shareText, then description, then defaultText. For example, an empty
		// shareText with the description "Hi" gives "Hi".
		final String defaultStatus = !TextUtils.isEmpty(content.shareText) ? content.shareText
				: (!TextUtils.isEmpty(content.description) ? content.description : content.defaultText);
		// The in-progress flag is set here and not cleared anywhere in this method.
		CommunityManager.setShareInProgress(true);

		byte[] attachmentBytes = null;
		// No attachment URL is produced here, so the attachment branches below are never taken.
		String attachmentUrl = null;

		if (attachment instanceof byte[]) {
			attachmentBytes = (byte[]) attachment;
		}

		// Requires the app context to be an Activity; any other context throws ClassCastException
		// at this cast.
		final Activity activity = (Activity) SdkCore.getAppContext();
		// This callback is shared by every postStatus call below, so success and failure are
		// handled the same way for all image modes.
		KTPluginExecutor.CallbackAdapter snsCallback = new KTPluginExecutor.CallbackAdapter() {
			@Override
			public void onExecutionSuccess(Object successObj) {
				if (!TextUtils.isEmpty(content.eventName)) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("sns", snsKey);
					EventTracker.trackEvent(SdkCore.getAppContext(), content.eventName, params);
				}
				CommonUtils.showToast(R.string.kt_share_success);

				// for sns share reward
				if (content.rewardOnShare) {
					// The reward request runs on its own; content.callback is called right after
					// the request is sent, without waiting for the reply.
					ServerApi.requestShareReward(content.shareType, content.shareId, null,
							new KTNetRequestAdapter() {
								@Override
								public void onNetRequestComplete(KTNetRequest req, boolean succeed, Object result, Object error) {
									if (succeed) {
										GameRewardModel model = (GameRewardModel) result;
										// Only a reply with hasReward triggers the reward check; a
										// failed request is only logged.
										if (model.hasReward) {
											RewardCenter.getInstance().checkRewards();
										}
									} else {
										KTLog.d("KTSNSUtils", "request reward to sns share fail");
									}
								}
							}
					);
				}
				if (content.callback != null) {
					content.callback.onExecutionSuccess(successObj);
				}
			}

			@Override
			public void onExecutionFailure(KTPluginError error) {
				// Known plugin error codes each choose their own toast, and every other code falls
				// back to the generic share-failed toast.
				switch (error.code) {
				case 11001:
					// The unavailable-app message is filled in with the network's localized
					// display name.
					String message = CommonUtils.formatString(activity.getString(R.string.kt_sns_app_unavailable),
							new Object[]{KTSNS.localizedName(activity, snsName, null)});
					CommonUtils.showToast(message);
					break;
				case 11005:
					CommonUtils.showToast(R.string.kt_share_failed);
					break;
				case 11008:
					CommonUtils.showToast(R.string.kt_sdcard_unavailable);
					break;
				case 11009:
					CommonUtils.showToast(R.string.kt_server_error);
					break;
				default:
					CommonUtils.showToast(R.string.kt_share_failed);
					break;
				}
				// The content callback runs after the toast for every failure code.
				if (content.callback != null) {
					content.callback.onExecutionFailure(error);
				}
			}
		};

		final String pictureUrl = content.pictureUrl;
		// Uses the same fallback chain as defaultStatus, so both hold the same text here.
		final String snsMessage = !TextUtils.isEmpty(content.shareText) ? content.shareText
				: (!TextUtils.isEmpty(content.description) ? content.description : content.defaultText);
		final boolean isPostGame = content.postGame;
		// Title fallback: content.title, then KTBaseInfo.appName, then the name returned by
		// CommonUtils.getAppName.
		final String title = !TextUtils.isEmpty(content.title) ? content.title :
				!TextUtils.isEmpty(KTBaseInfo.appName) ? KTBaseInfo.appName : CommonUtils.getAppName();
		final String targetUrl = TextUtils.isEmpty(content.targetUrl) ? KTBaseInfo.appDownloadUrl : content.targetUrl;

		// These per-network properties pick the branch below; when image.path.type is empty, the
		// final else branch is used.
		String imageType = (String) KTSNS.getProperty(activity, snsName, "image.type");
		String imagePathType = (String) KTSNS.getProperty(activity, snsName, "image.path.type");
		String appIconUrl = KTBaseInfo.appIconUrl;

		if (!TextUtils.isEmpty(imagePathType)) {
			if ("url".equals(imagePathType)) {
				// For a photo network with a picture URL, the picture is sent as a URL sized
				// 720x1280.
				if ("photo".equals(imageType) && pictureUrl != null) {
					String url = CommonUtils.appendImageSize(pictureUrl, 720, 1280);

					if (page == null || page.isDestroyed()) return;
					page.hideLoading();

					KTSNS.postStatus(activity, snsName, snsKey, title, defaultStatus, url,
							targetUrl, snsCallback);
				} else {
					// The emptiness check tests the app icon URL for game posts and the picture
					// URL otherwise.
					if (TextUtils.isEmpty(isPostGame ? appIconUrl : pictureUrl)) {
						if (isPostGame) {

							if (page == null || page.isDestroyed()) return;
							page.hideLoading();

							KTSNS.postStatus(activity, snsName, snsKey, title,
									defaultStatus, null, targetUrl, snsCallback);
						} else {

							if (page == null || page.isDestroyed()) return;
							page.hideLoading();

							// Tencent QZone gets the raw icon URL; other networks get it sized
							// 720x1280, or null when there is no icon.
							KTSNS.postStatus(activity, snsName, snsKey, title,
									snsMessage, snsKey.equals("tencent_qzone") ? appIconUrl
											: (appIconUrl == null ? null :
													CommonUtils.appendImageSize(appIconUrl, 720, 1280)),
									targetUrl, snsCallback);
						}
					} else {
						// Facebook asks for a 720x1280 icon; every other network gets a square
						// icon of AppConfig.shareIconSize on each side.
						int appIconWidth = snsKey.equals("facebook") ? 720 : AppConfig.shareIconSize;
						int appIconHeight = snsKey.equals("facebook") ? 1280 : AppConfig.shareIconSize;
						appIconUrl = CommonUtils.appendImageSize(appIconUrl, appIconWidth, appIconHeight);
						String pictureUrlContent = CommonUtils.appendImageSize(pictureUrl, 720, 1280);

						KTLog.d("KTSNSUtils", "appIconUrl =" + appIconUrl);

						if (isPostGame) {
							if (page == null || page.isDestroyed()) return;
							page.hideLoading();

							KTSNS.postStatus(
									activity,
									snsName, snsKey,
									title,
									defaultStatus,
									snsKey.equals("facebook") ? (pictureUrl == null ? appIconUrl : pictureUrlContent) : appIconUrl,
									targetUrl, snsCallback);
						} else {
							if (page == null || page.isDestroyed()) return;
							page.hideLoading();

							KTSNS.postStatus(activity, snsName, snsKey, title,
									snsMessage, snsKey.equals("tencent_qzone") ? appIconUrl
											: (pictureUrl == null ? appIconUrl :
													pictureUrlContent),
									targetUrl, snsCallback);
						}
					}
				}
			} else if ("path".equals(imagePathType)) {

				if ("photo".equals(imageType) && attachmentUrl != null) {
					String url = CommonUtils.appendImageSize(attachmentUrl, AppConfig.imageMaxWidth, AppConfig.imageMaxHeight);
					// Path mode needs a local file, so nothing is posted when the sized image is
					// not in the cache.
					String cachePath = ImageCache.getCachedImagePath(url);
					if (cachePath != null) {

						if (page == null || page.isDestroyed()) return;
						page.hideLoading();

						KTSNS.postStatus(activity, snsName, snsKey, title,
								defaultStatus, cachePath, targetUrl, snsCallback);
					}
				} else {
					// Both candidate images are looked up in the cache at the same 720x1280 size
					// used when loading them.
					String appIconCacheUrl = CommonUtils.appendImageSize(appIconUrl, 720, 1280);
					String appIconCachePath = ImageCache.getCachedImagePath(appIconCacheUrl);
					String pictureCacheUrl = CommonUtils.appendImageSize(pictureUrl, 720, 1280);
					String pictureCachePath = ImageCache.getCachedImagePath(pictureCacheUrl);
					// The chosen path is the icon's when a game post has no picture, and the
					// picture's in every other case; an empty result falls through to loading the
					// image.
					if (!TextUtils.isEmpty(isPostGame ? (pictureUrl == null ? appIconCachePath : pictureCachePath) : pictureCachePath)) {
						if (isPostGame) {

							if (page == null || page.isDestroyed()) return;
							page.hideLoading();

							KTSNS.postStatus(activity, snsName, snsKey, title,
									defaultStatus,
									pictureUrl == null ? appIconCachePath : pictureCachePath,
									targetUrl, snsCallback);
						} else {

							if (page == null || page.isDestroyed()) return;
							page.hideLoading();

							KTSNS.postStatus(activity, snsName, snsKey, title,
									snsMessage, pictureCachePath, targetUrl, snsCallback);
						}
					} else {
						// Loads the picture, or the app icon when there is no picture, so that it
						// gets written to the cache. The two ternary arms pick the same URL.
						BitmapCaches.getInstance().loadBitmap(
								CommonUtils.appendImageSize(
										isPostGame ? (pictureUrl == null ? KTBaseInfo.appIconUrl : pictureUrl) : (pictureUrl == null ? KTBaseInfo.appIconUrl : pictureUrl),
										720, 1280),
								new BitmapLoadCallback() {
									@Override
									public void onLoadStarted(String url) {
									}

									@Override
									public void onLoadFinished(String url,
															   Bitmap bitmap) {
										String cacheResult = null;

										if (bitmap != null) {
											// Wait until the loaded image shows up in the cache.
											int cacheAttempts = 0;
											// Polls the cache up to 10 times, 500 ms apart,
											// blocking the thread running this callback for up to
											// about 5 seconds. If the bitmap is null or the cache
											// stays empty, cacheResult is still null and the post
											// goes out without an image path.
											while ((cacheAttempts++ < 10)) {
												cacheResult = ImageCache.getCachedImagePath(CommonUtils.appendImageSize(
														isPostGame ? (pictureUrl == null ? KTBaseInfo.appIconUrl : pictureUrl) : (pictureUrl == null ? KTBaseInfo.appIconUrl : pictureUrl),
														720, 1280));
												if (!TextUtils.isEmpty(cacheResult)) {
													break;
												}

												try {
													Thread.sleep(500);
												} catch (Exception exception) {
													// ignore it.
												}
											}
										}
										if (isPostGame) {

											if (page == null || page.isDestroyed()) return;
											page.hideLoading();

											KTSNS.postStatus(activity, snsName, snsKey,
													title, defaultStatus,
													cacheResult,
                                                    targetUrl, snsCallback);
										} else {

                                            if (page == null || page.isDestroyed()) return;
                                            page.hideLoading();

											KTSNS.postStatus(activity, snsName, snsKey,
													title, snsMessage,
													cacheResult, targetUrl, snsCallback);
										}
									}
								});
					}
				}
			} else if ("data".equals(imagePathType)) {

				if ("photo".equals(imageType) && attachmentUrl != null) {
					String url = CommonUtils.appendImageSize(attachmentUrl,
							AppConfig.imageMaxWidth, AppConfig.imageMaxHeight);
					BitmapCaches.getInstance().loadBitmap(url, new BitmapLoadCallback() {
						@Override
						public void onLoadStarted(String url) {
						}

						@Override
						public void onLoadFinished(String url, Bitmap bitmap) {
							// When loading fails, the app's own launcher icon is used instead, so
							// a Bitmap is always passed.
							if (bitmap == null) {
								bitmap = SysUtils.loadAppIcon(activity);
							}

							// A positive check instead of an early return, with the same effect:
							// nothing is posted for a missing or destroyed page.
							if (page != null && !page.isDestroyed()) {
								page.hideLoading();

								KTSNS.postStatus(activity, snsName, snsKey, title,
										defaultStatus, bitmap, targetUrl,
										snsCallback);
							}
						}
					});
				} else {
					// Data mode without a photo sends the app icon, loaded square at
					// AppConfig.thumbSize.
					String appIconCacheUrl = CommonUtils.appendImageSize(appIconUrl,
							AppConfig.thumbSize,
							AppConfig.thumbSize);
					BitmapCaches.getInstance().loadBitmap(appIconCacheUrl,
							new BitmapLoadCallback() {

								@Override
								public void onLoadStarted(String url) {
								}

								@Override
								public void onLoadFinished(String url,
										Bitmap bitmap) {

									if (bitmap == null) {
										bitmap = SysUtils.loadAppIcon(activity);
									}

									if (isPostGame) {
										if (page == null || page.isDestroyed()) return;
										page.hideLoading();

										KTSNS.postStatus(activity, snsName, snsKey,
												title, defaultStatus, bitmap,
												targetUrl, snsCallback);
									} else {
										if (page == null || page.isDestroyed()) return;
										page.hideLoading();

										KTSNS.postStatus(activity, snsName,
												snsKey,
												title,
												snsMessage,
												bitmap,
												targetUrl,
												snsCallback);
									}
								}

							});

				}

			}

		} else {

			if (attachmentUrl != null) {

				String cachedImagePath = ImageCache
						.getCachedImagePath(CommonUtils.appendImageSize(
								attachmentUrl, AppConfig.imageMaxWidth, AppConfig.imageMaxHeight));

				if (cachedImagePath != null) {

					if (page == null || page.isDestroyed()) return;
					page.hideLoading();

					KTSNS.postStatus(activity, snsName, snsKey, title,

							defaultStatus, cachedImagePath, targetUrl,

							snsCallback);

				}

			} else {

				// With no image path type and no attachment, the post carries text and a link
				// only.
				if (page == null || page.isDestroyed()) return;
				page.hideLoading();

				KTSNS.postStatus(activity, snsName, snsKey, title,

						defaultStatus, null, targetUrl, snsCallback);

			}

		}

	}

	public static void showShareDialog(final BasePage page, Context context, final ShareContent content,
			MenuPopup.MenuParams params) {
		final Activity host = (Activity) SdkCore.getAppContext();

		// Region 0 selects the "China" plugin set; any other value selects "International".
		int deviceType = NetworkUtil.getRegion();
		boolean isChina = deviceType == 0;
		final ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "postStatus",
				isChina ? "China" : "International");
		final HashMap<String, String> targetToSnsMap = new HashMap<String, String>();
		final ArrayList<String> targets = new ArrayList<String>();
		ArrayList<Integer> priorities = new ArrayList<Integer>();
		// Each postStatus plugin adds its targets in plugin order. A target offered by two plugins
		// appears twice in the list but maps to the last plugin that offered it.
		for (KTPlugin plugin : plugins) {
			String snsName = plugin.getName(context);
			int priority = plugin.getPriority(context);
			String[] sharableTargets = KTSNS.shareableTargets(context, plugin.getName(context));
			for (int i = 0; i < sharableTargets.length; i ++) {
				targetToSnsMap.put(sharableTargets[i], snsName);
				targets.add(sharableTargets[i]);
				priorities.add(priority);
			}
		}
		//获取可邀请类型
		if (content.includeInvite) {
			ArrayList<KTPlugin> pluginInviters = KTSNS.pluginsWithActionSupported(context, "requestFriends",
					isChina ? "China" : "International");
			for (KTPlugin plugin : pluginInviters) {
				String snsName = plugin.getName(context);
				int priority = plugin.getPriority(context);
				String[] sharableTargets = KTSNS.shareableTargets(context, plugin.getName(context));
				for (int i = 0; i < sharableTargets.length; i ++) {
					// Invite targets already offered for sharing are skipped, so they keep their
					// share plugin.
					if (!targetToSnsMap.containsKey(sharableTargets[i])) {
						targetToSnsMap.put(sharableTargets[i], snsName);
						//sort by priority
						int count = targets.size();
						for (int j = 0; j < count; j ++) {
							if (priorities.get(j) <= priority) {
								targets.add(j, sharableTargets[i]);
								priorities.add(j, priority);
								break;
							}
						}
						if (count == targets.size()) {
							targets.add(sharableTargets[i]);
							priorities.add(priority);
						}
					}
				}
			}
		}
		// The menu is shown whenever invites are requested, even when no postStatus plugin was
		// found.
		boolean hasPlugins = (plugins != null && !plugins.isEmpty()) || (content.includeInvite);
		if (hasPlugins) {
			CountryAdapter adapter = new CountryAdapter(context);
			params.menu = adapter;

			int i = 0;
			for (String target : targets) {
				String snsName = targetToSnsMap.get(target);
				MenuItemImpl item = new MenuItemImpl(context);
				item.setIcon(KTSNS.localizedIcon(host, snsName, "medium", target));
				item.setTitle(KTSNS.localizedName(host, snsName, target));
				// The item id is the target's index in targets, which is how onItemSelected finds
				// the target again.
				item.setItemId(i ++);
				adapter.addItem(item);
			}

			params.callback = new com.elmetia.widget.menu.MenuPopup.Callback() {
				@Override
				public void onItemSelected(com.elmetia.widget.menu.MenuPopup menu, MenuItem item) {
					final String target = targets.get(item.getItemId());
					final String snsName = targetToSnsMap.get(target);

					// An invite is sent only when the global flag is on, the content asks for
					// invites, and the chosen network supports requestFriends. Otherwise the
					// target is shared, with the picture URL passed as the attachment.
					if (FeatureFlags.snsInviteEnabled && content.includeInvite && KTSNS.isActionSupported(SdkCore.getAppContext(), snsName, "requestFriends")) {
						NotificationEvent eventInvitation = new NotificationEvent("kt.friend.snsinv");
						eventInvitation.obj = snsName;
						NotificationCenter.postNotification(eventInvitation);
					} else {
						shareToSns(page, snsName, target, content.pictureUrl, content);
					}
				}

				@Override
				public void onDismissed(com.elmetia.widget.menu.MenuPopup menu) {
				}
			};
			MenuPopup.showMenu(host, params);
		}
	}
}
