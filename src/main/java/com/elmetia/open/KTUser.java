package com.elmetia.open;

/**
 * A player as the game sees it: the profile of the logged-in player, a friend or a leaderboard
 * entry. gameUserId is the game's own id of the player, when it logged in with one. rank, score,
 * scoreTag and originScore are set on leaderboard entries only.
 */
public class KTUser {

	private String userId;
	private String gameUserId;
	private String nickname;
	private String headerUrl;
	private int gender;
	private String city;
	private String birthday;
	private boolean needPresentNickname;

	private int rank;
	private String score;
	private String scoreTag;
	private long originScore;

	public KTUser() {
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGameUserId() {
		return gameUserId;
	}

	public void setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	/**
	 * 0 unknown, as the server sends it.
	 */
	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	/**
	 * True when the player still has to choose a nickname.
	 */
	public boolean getNeedPresentNickname() {
		return needPresentNickname;
	}

	public void setNeedPresentNickname(boolean needPresentNickname) {
		this.needPresentNickname = needPresentNickname;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getScoreTag() {
		return scoreTag;
	}

	public void setScoreTag(String scoreTag) {
		this.scoreTag = scoreTag;
	}

	public long getOriginScore() {
		return originScore;
	}

	public void setOriginScore(long originScore) {
		this.originScore = originScore;
	}
}
