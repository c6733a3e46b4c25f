package com.elmetia.core;

/**
 * A page of results handed to the game, with the cursors that fetch the pages before and after it.
 */
public abstract class BasePaginator {

	public abstract String getNextCursor();

	public abstract void setNextCursor(String nextCursor);

	public abstract String getPreviousCursor();

	public abstract void setPreviousCursor(String previousCursor);
}
