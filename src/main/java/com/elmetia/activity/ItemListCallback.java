/*
 * Single-method callback that receives a list of DraftImage items.
 */
package com.elmetia.activity;

import com.elmetia.model.DraftImage;

import java.util.ArrayList;

public interface ItemListCallback {
    void onItemsReceived(ArrayList<DraftImage> items);
}
