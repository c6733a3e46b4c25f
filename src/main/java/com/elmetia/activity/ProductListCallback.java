/*
 * Single-method callback that receives a list of VideoModel products.
 */
package com.elmetia.activity;

import com.elmetia.model.VideoModel;

import java.util.ArrayList;

public interface ProductListCallback {
    void onProductsReceived(ArrayList<VideoModel> products);
}
