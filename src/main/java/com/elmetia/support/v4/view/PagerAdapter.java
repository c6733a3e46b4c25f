/*
 * Base class for adapters that supply pages to a paging view. Subclasses must implement getCount
 * and isViewFromObject, and override instantiateItem and destroyItem, which otherwise throw
 * UnsupportedOperationException. The other hooks default to no-ops or fixed values. Observers
 * registered through the package-private methods are notified by notifyDataSetChanged.
 */
package com.elmetia.support.v4.view;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    /**
     * Created once per adapter; only code in this package can add or remove observers on it.
     */
    private DataSetObservable observable = new DataSetObservable();
    
    public abstract int getCount();
    
    public void startUpdate(ViewGroup container) {
    }
    
    public Object instantiateItem(View container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(View container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }
    
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    public void finishUpdate(ViewGroup container) {
    }

    public abstract boolean isViewFromObject(View view, Object object);
    
    public Parcelable saveState() {
        return null;
    }
    
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
    
    /**
     * Returns -1 for every object unless a subclass overrides it to report a position.
     */
    public int getItemPosition(Object object) {
        return -1;
    }
    
    public void notifyDataSetChanged() {
            observable.notifyChanged();
    }
    
    void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }
    
    void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
    
    /**
     * Each page has a width factor of 1 regardless of position unless overridden.
     */
    public float getPageWidth(int position) {
        return 1.f;
    }
    
}
