/*
 * Checks a key event's meta state against a requested set of modifiers. The static methods pass
 * the event's meta state to IMPL. IMPL first sets the general shift and alt bits when a left or
 * right variant is held, then masks the state and reconciles general against side-specific bits
 * before an exact comparison.
 */
package com.elmetia.support.v4.view;

import android.view.KeyEvent;

public class KeyEventCompat {

	interface KeyEventImpl {
		public boolean hasModifiers(int state, int modifiers);
		public boolean hasNoModifiers(int state);
	}

	static class KeyEventImplBase implements KeyEventImpl {

		/**
		 * Reconciles one modifier family. Asking for the general bit clears the side bits from
		 * state, asking only for a side bit clears the general bit, and asking for both throws
		 * IllegalArgumentException.
		 */
		private static int modifyMetaState(int state, int modifiers,
				int modifier, int left, int right) {
			boolean on = (modifiers & modifier) != 0;
			boolean bad = (modifiers & (left | right)) != 0;

			if (on) {
				if (bad) {
					throw new IllegalArgumentException("bad arguments");
				}
				return state & ~(left | right);
			}

			if (bad) {
				return state & ~modifier;
			} else {
				return state;
			}
		}

		public int normalizeMetaState(int state) {
			if ((state & (KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON)) != 0) {
				state |= KeyEvent.META_SHIFT_ON;
			}
			if ((state & (KeyEvent.META_ALT_LEFT_ON | KeyEvent.META_ALT_RIGHT_ON)) != 0) {
				state |= KeyEvent.META_ALT_ON;
			}

			// keep every meta bit except META_FUNCTION_ON
			state &= 0xf7;
			return state;
		}

		public boolean hasModifiers(int state, int modifiers) {
			state = normalizeMetaState(state);
			state &= 0xf7;
			// For example, with only left shift held and modifiers META_SHIFT_ON, normalizing adds
			// META_SHIFT_ON and this call drops the side bits. The result then equals modifiers
			// only if no other bit remains.
			state = modifyMetaState(state, modifiers,
					KeyEvent.META_SHIFT_ON, KeyEvent.META_SHIFT_LEFT_ON,
					KeyEvent.META_SHIFT_RIGHT_ON);
			state = modifyMetaState(state, modifiers,
					KeyEvent.META_ALT_ON, KeyEvent.META_ALT_LEFT_ON,
					KeyEvent.META_ALT_RIGHT_ON);
			return state == modifiers;
		}

		public boolean hasNoModifiers(int state) {
			state = normalizeMetaState(state);
			return (state & 0xf7) == 0;
		}

	}

	static final KeyEventImpl IMPL;
	static {
			IMPL = new KeyEventImplBase();
	}

	public static boolean hasModifiers(KeyEvent event, int modifiers) {
		return IMPL.hasModifiers(event.getMetaState(), modifiers);
	}

	public static boolean hasNoModifiers(KeyEvent event) {
		return IMPL.hasNoModifiers(event.getMetaState());
	}
}
