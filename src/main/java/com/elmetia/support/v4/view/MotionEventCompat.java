/*
 * Reads pointer data from a MotionEvent through a single-pointer strategy. Only pointer index 0
 * and pointer id 0 are recognized: id and index lookups map 0 to 0 and anything else to -1.
 * Coordinates for any other index throw IndexOutOfBoundsException.
 */
package com.elmetia.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {

	interface MotionEventImpl {
		public int getPointerId(MotionEvent event, int pointerIndex);

		public int getPointerIndex(MotionEvent event, int pointerId);

		public float getX(MotionEvent event, int pointerIndex);

		public float getY(MotionEvent event, int pointerIndex);
	}

	static class MotionEventBaseImpl implements MotionEventImpl {

		@Override
		public int getPointerId(MotionEvent event, int pointerId) {
			if (pointerId == 0) {
				return 0;
			}
			return -1;
		}

		@Override
		public int getPointerIndex(MotionEvent event, int pointerId) {
			if (pointerId == 0) {
				return 0;
			}
			return -1;
		}

		@Override
		public float getX(MotionEvent event, int pointerIndex) {
			// Index 0 reads the event's primary coordinate; any other index throws instead of
			// returning a value.
			if (pointerIndex == 0) {
				return event.getX();
			}
			throw new IndexOutOfBoundsException(
					"Pre-Eclair does not support multiple pointers");
		}

		@Override
		public float getY(MotionEvent event, int pointerIndex) {
			if (pointerIndex == 0) {
				return event.getY();
			}
			throw new IndexOutOfBoundsException(
					"Pre-Eclair does not support multiple pointers");
		}
	}

	static final MotionEventImpl IMPL = new MotionEventBaseImpl();

	// the action without its pointer index bits
	public static int getActionMasked(MotionEvent event) {
		return event.getAction() & 0xff;
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return IMPL.getPointerId(event, pointerIndex);
	}

	public static int getPointerIndex(MotionEvent event, int pointerId) {
		return IMPL.getPointerIndex(event, pointerId);
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return IMPL.getX(event, pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return IMPL.getY(event, pointerIndex);
	}
}
