/*
 * Generic base for paged lists of model items. The main constructor walks one or more JSON arrays
 * and asks the subclass's onCreateItem to build each non-null entry. It keeps only non-null valid
 * items, sorts them when a comparator is given, and stores them with the page and record numbers.
 * An empty result is stored as a null list, and the accessors treat null and out-of-range indexes
 * as empty. The list is written to a Parcel as page, record count and list, in that order, and the
 * Parcel constructor reads it back with the subclass's class loader.
 */
package com.quatalor.core.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemList<T extends ModelBase> extends ModelBase implements Parcelable {

	protected List<T> mList = null;
	
	protected int mPage = 0;
	protected int mRecs = 0;
	
	/**
	 * Passes the single array through the varargs constructor with object type 0, no comparator
	 * and no description.
	 */
	public ItemList(int page, int recs, JSONArray jobjs, Context context) throws JSONException, UnsupportedEncodingException {
		this(page, recs, 0, null, null, context, jobjs );
	}
	
	public ItemList(int page, int recs, JSONArray jobjs, Context context, String desc) throws JSONException, UnsupportedEncodingException {
		this(page, recs, 0, null, desc, context, jobjs );
	}
	
	public ItemList(int page, int recs, int objType, Comparator<T> comparator, String desc, Context context, JSONArray ... jobjs) throws JSONException, UnsupportedEncodingException {
		
		List<T> templist = new ArrayList<>();
	
		JSONArray jArray = null;
		if(null != jobjs) {
			
			// jaIndex tells onCreateItem which source array an entry came from; for example, with
			// arrays a and b, every item from b gets jaIndex 1.
			for(int jaIndex = 0; jaIndex < jobjs.length; jaIndex++) {
				
				jArray = jobjs[jaIndex];
				if(null != jArray) {

					for (int i = 0; i < jArray.length(); i++) {
						// JSON null entries are skipped, while a non-object entry makes
						// getJSONObject throw JSONException and stops construction.
						if(!jArray.isNull(i)) {

							T tempObj = onCreateItem(objType, jArray.getJSONObject(i), jaIndex, desc, context);
							// Items that the subclass returns as null or that fail isValid are
							// dropped without notice.
							if(null != tempObj && tempObj.isValid()) {

								templist.add(tempObj);
							}
						}
					}

				}
			}
		}
		
		if(null!= comparator) {
			// Sorting runs after all arrays are merged, so the comparator orders items across
			// arrays; without one, items keep array order and then element order.
			Collections.sort(templist, comparator);	
		}
		
		_setItemList(page, recs, templist);
		
	}
	
	/* parcel constructor */
	public ItemList(Parcel in) {

		// A null Parcel leaves page and record count at 0 and the list null.
		if(null != in) {
			
			mPage = in.readInt();
			mRecs = in.readInt();
			
			List<T> templist = new ArrayList<>();
			in.readList(templist, onGetItemClassLoader());
			// An empty list read from the Parcel is kept as null, matching _setItemList.
			if(templist.size() > 0) {
				mList = templist;
			}
			
		}
	}
	
	public int size() {

		if(null != mList) {			
			return mList.size();		
		}
		return 0;
	}
	
	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public T get(int index) {
		
		if(null != mList && index >= 0 && index < mList.size()) {			
			return mList.get(index);
		}
		return null;
	}
	
	/**
	 * An out-of-range index is ignored. Removing the last item leaves an empty non-null list,
	 * which equals() treats as different from the null list of an instance built empty.
	 */
	protected void remove(int index) {

		if(null != mList && index >= 0 && index < mList.size() ) {
			mList.remove(index);
		}

	}
	
	/* callback : subclasses must implement these methods */
	protected abstract T onCreateItem(int objType, JSONObject jsobj, int jaIndex, String desc, Context context) throws JSONException, UnsupportedEncodingException ;
	/**
	 * Called from the Parcel constructor while the superclass is still being built, so subclass
	 * instance fields are not yet set when it runs.
	 */
	protected abstract ClassLoader onGetItemClassLoader();
	
	private void _setItemList(int page, int recs, List<T> list) {
		
		mPage = page;
		mRecs = recs;
		
		if(list.size() > 0) {
			mList = list;
		}
		else {
			mList = null;
		}
		
	}

	public int getPage() { return mPage; }
	public int getNumRecs() { return mRecs; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		
		dest.writeInt(mPage);
		dest.writeInt(mRecs);
		dest.writeList(mList);
	}
	
	@Override
	public boolean onValidate() {
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal lists hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mList == null) ? 0 : mList.hashCode());
		result = prime * result + mPage;
		result = prime * result + mRecs;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test ignores the subclass and the item type, so different ItemList
		// subclasses with equal contents, page and record count compare equal.
		if (!(obj instanceof ItemList))
			return false;
		ItemList other = (ItemList) obj;
		if (mList == null) {
			if (other.mList != null)
				return false;
		} else if (!mList.equals(other.mList))
			return false;
		if (mPage != other.mPage)
			return false;
		if (mRecs != other.mRecs)
			return false;
		return true;
	}
}
