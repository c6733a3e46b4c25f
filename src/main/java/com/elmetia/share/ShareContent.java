package com.elmetia.share;

import com.lanvotec.plugin.KTPluginExecutor;

/**
 * What a share to a social network posts (SnsShare.showShareDialog / shareToSns), and how the
 * share is followed up.
 */
public class ShareContent {
	/**
	 * The post's title; empty falls back to the game's name, then the app's.
	 */
	public String title;
	/**
	 * The post's text is the first non-empty of shareText, description and defaultText.
	 */
	public String shareText;
	public String description;
	public String defaultText;
	/**
	 * The page the post links to; empty links the game's share url.
	 */
	public String targetUrl;
	public String pictureUrl;
	/**
	 * A post about the game itself, illustrated with the game's icon.
	 */
	public boolean postGame;
	/**
	 * The share menu also offers inviting friends.
	 */
	public boolean includeInvite;
	/**
	 * Tracked with the network's name after a successful share; none when empty.
	 */
	public String eventName;
	/**
	 * After a successful share, ask the server whether it earned a reward for the shared content
	 * (shareType, shareId).
	 */
	public boolean rewardOnShare;
	public int shareType;
	public String shareId;
	/**
	 * Told the outcome of the share; may be null.
	 */
	public KTPluginExecutor.Callback callback;
}
