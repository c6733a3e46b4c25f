/*
 * Holds one page of leaderboard data: the ranked users, the board's name, icon and id, the
 * caller's own score, tag and rank, a total, an item count, a periodical summary id, and the next
 * and previous cursors that BasePaginator declares. It is a plain holder. Setters store values as
 * given, with no validation or copying, so setUsers keeps a reference to the caller's list.
 * Instances reach apps through the leaderboard listeners.
 */
package com.elmetia.open;

import com.elmetia.core.BasePaginator;

import java.util.ArrayList;

/**
 * Kryptanium排行榜类
 *
 */
public class KTLeaderboardPaginator extends BasePaginator {

	/**
	 * The next and previous cursors back overrides of BasePaginator's cursor accessors, so code
	 * that works with the base type can follow pages. Both are null until set.
	 */
	private String nextCursor;

	private String previousCursor;

	/**
	 * Set separately from total. Neither value is computed from the users list, and both stay 0
	 * until set.
	 */
	private int itemCount;

	/**
	 * 排行榜上数据
	 */
	private ArrayList<KTUser> users;

	/**
	 * 排行榜名称
	 */
	private String leaderboardName;

	/**
	 * 排行榜小图标
	 */
	private String leaderboardIcon;

	/**
	 * 排行榜id
	 */
	private String leaderboardId;

	/**
	 * 用户的分数
	 */
	private String myScore;

	/**
	 * 用户的排名
	 */
	private int myRank;

	/**
	 * 用户提交的分数标签
	 */
	public String myScoreTag;

	/** 用户提交的分数 */
	public long myOriginScore;

    private String periodicalSummaryId;

	/**
	 * Set only through setTotal; no relation to users or itemCount is enforced.
	 */
	private int total;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getMyRank() {
		return myRank;
	}

	public void setMyRank(int myRank) {
		this.myRank = myRank;
	}

	public String getMyScore() {
		return myScore;
	}

	public void setMyScore(String myScore) {
		this.myScore = myScore;
	}

	public String getMyScoreTag() {
		return myScoreTag;
	}

	public void setMyScoreTag(String myScoreTag) {
		this.myScoreTag = myScoreTag;
	}

	public long getMyOriginScore() {
		return myOriginScore;
	}

	public void setMyOriginScore(long myOriginScore) {
		this.myOriginScore = myOriginScore;
	}

	@Override
	public String getNextCursor() {
		return nextCursor;
	}

	@Override
	public void setNextCursor(String nextCursor) {
		this.nextCursor = nextCursor;
	}

	@Override
	public String getPreviousCursor() {
		return previousCursor;
	}

	@Override
	public void setPreviousCursor(String previousCursor) {
		this.previousCursor = previousCursor;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public int getItemCount() {
		return itemCount;
	}

	public ArrayList<KTUser> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<KTUser> users) {
		this.users = users;
	}

	public String getLeaderboardName() {
		return leaderboardName;
	}

	public void setLeaderboardName(String leaderboardName) {
		this.leaderboardName = leaderboardName;
	}

	public String getLeaderboardIcon() {
		return leaderboardIcon;
	}

	public void setLeaderboardIcon(String leaderboardIcon) {
		this.leaderboardIcon = leaderboardIcon;
	}

	public String getLeaderboardId() {
		return leaderboardId;
	}

	public void setLeaderboardId(String leaderboardId) {
		this.leaderboardId = leaderboardId;
	}

    public void setPeriodicalSummaryId(String periodicalSummaryId) {
        this.periodicalSummaryId = periodicalSummaryId;
    }

    public String getPeriodicalSummaryId() {
        return this.periodicalSummaryId;
    }
}
