package com.elmetia.example;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * ViewAnimator (the community window's ViewFlipper) runs its own code, as on a device. Robolectric's
 * ShadowViewAnimator keeps the shown child in a field of its own, so removing the shown child
 * (PageNavigator.popTo) never shows the one beneath it, as the real removeViewAt does.
 */
@Implements(ViewAnimator.class)
public class DeviceViewAnimator extends ShadowViewGroup {
}
