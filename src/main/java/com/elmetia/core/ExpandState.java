package com.elmetia.core;

/**
 * Whether a long text a row collapses has been expanded by the player; kept by the row so it stays
 * expanded when the row is bound again.
 */
public class ExpandState {
	public boolean expanded;
}
