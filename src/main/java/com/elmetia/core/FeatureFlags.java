package com.elmetia.core;

import android.os.Build;
import android.text.TextUtils;

import com.lanvotec.plugin.PluginCenter;
import com.elmetia.model.KTBaseInfo;

/**
 * Which parts of the SDK are on. The modules and looks of the community window are fixed here;
 * the server's switches (parsed by KTBaseInfo) are applied by onBaseInfoUpdated, and the switch
 * objects read them each time they are asked. isEnabled(long) tests the SDK's capability mask.
 */
public class FeatureFlags {

	/**
	 * Capability bits: 2048 sharing a screenshot, 4096 picking pictures from the album.
	 */
	private static long capabilities = 2048L | 4096L;

	/**
	 * The server lets the SDK run (its "enabled" switch); set from the base info.
	 */
	public static boolean enabled = true;

	/** Topics, the player's posts and the community tab. */
	public static boolean communityEnabled = true;
	public static boolean communityTabEnabled = true;

	/** Friends, friend requests and friends' leaderboards. */
	public static boolean friendsEnabled = true;

	/**
	 * Chat and its interstitial notices: on when the base info gives the game a chat key.
	 */
	public static boolean chatEnabled = false;

	/** A screenshot of the game is taken when the community window opens. */
	public static boolean screenshotEnabled = true;

	/**
	 * The "more games" button: the server's cp_moregame switch, set from the base info.
	 */
	public static boolean moreGamesEnabled = false;

	/** More-games clicks carry where they came from. */
	public static boolean trackingEnabled = true;
	public static boolean analyticsEnabled = true;

	public static boolean likesEnabled = true;
	public static boolean newMsgEnabled = true;
	public static boolean snsInviteEnabled = true;

	/**
	 * Notices may open the inbox; the host turns it off with ElmeTia.setNotificationEnabled.
	 */
	public static boolean notificationEnabled = true;

	/** A logged-in player must have an activated email (or, offline, a phone number). */
	public static boolean accountEnabled = false;
	public static boolean accountBindingEnabled = true;

	/**
	 * Video signatures may be chosen: the server's video_signature switch, set from the base info.
	 */
	public static boolean videoSignatureFlag = false;

	/** The framed look of the window: title bar and content backgrounds, cards. */
	public static boolean frameStyleEnabled = true;
	public static boolean frameBackgroundEnabled = true;
	public static boolean cardLayoutEnabled = true;
	public static boolean closeButtonEnabled = true;

	/** Restricted mode hides the bottom bar. */
	public static boolean restricted = false;

	/**
	 * Playing and posting videos: the server's video switch, on a system that can play them.
	 */
	public static final FeatureSwitch video = new FeatureSwitch() {
		@Override
		protected String getBlockedKey() {
			if (!KTBaseInfo.isSwitchOn(3)) {
				return "server";
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				return "osVersion";
			}
			return null;
		}
	};

	public static final FeatureSwitch videoFeature = video;
	public static final FeatureSwitch VideoFlag = video;

	/**
	 * Uploading a video needs, besides video, a plugin of category "video" in the app.
	 */
	public static final FeatureSwitch videoUpload = new FeatureSwitch() {
		@Override
		protected String getBlockedKey() {
			String key = video.getBlockedKey();
			if (key == null && PluginCenter.getFirstPluginInCategory(SdkCore.getAppContext(), "video") == null) {
				key = "plugin";
			}
			return key;
		}
	};

	/** Sharing a video from the game means posting it. */
	public static final FeatureSwitch shareSwitch = videoUpload;

	/**
	 * Signatures on videos, and their tryout: the server's video_signature switch, besides video.
	 */
	public static final FeatureSwitch videoSignature = new FeatureSwitch() {
		@Override
		protected String getBlockedKey() {
			String key = video.getBlockedKey();
			if (key == null && !KTBaseInfo.isSwitchOn(5)) {
				key = "server";
			}
			return key;
		}
	};

	public static final FeatureSwitch videoTryout = videoSignature;

	public static final FeatureSwitch accountBinding = new FeatureSwitch() {
		@Override
		protected String getBlockedKey() {
			return accountBindingEnabled ? null : "off";
		}
	};

	/**
	 * A reward is claimed only with a bound account: the server's reward switch.
	 */
	public static final FeatureSwitch rewardBindingSwitch = new FeatureSwitch() {
		@Override
		protected String getBlockedKey() {
			return KTBaseInfo.isSwitchOn(4) ? null : "server";
		}
	};

	/**
	 * Whether every bit of the capability is in the SDK's capability mask.
	 */
	public static boolean isEnabled(long capability) {
		return (capabilities & capability) == capability;
	}

	/**
	 * Applies the server's switches from the base info just parsed (or that failed to parse).
	 */
	public static void onBaseInfoUpdated() {
		enabled = KTBaseInfo.isActive();
		chatEnabled = !TextUtils.isEmpty(KTBaseInfo.chatAppKey);
		moreGamesEnabled = KTBaseInfo.isSwitchOn(1);
		videoSignatureFlag = videoSignature.isEnabled();
	}

	/**
	 * Videos in lists and cards: all of these tell whether video is on.
	 */
	public static class MediaUtils {

		public static boolean isEnabled() {
			return video.isEnabled();
		}

		public static boolean isSupported() {
			return isEnabled();
		}

		public static boolean isAvailable() {
			return isEnabled();
		}

		public static boolean isVideoSupported() {
			return isEnabled();
		}

		public static FeatureSwitch.SwitchState getVideoSwitchState() {
			return video.getState();
		}

		public static FeatureSwitch.SwitchState getSwitchState() {
			return getVideoSwitchState();
		}
	}
}
