/*
 * Base list adapter that holds a list of items and binds each row through a CommonViewHolder,
 * leaving subclasses to fill in the row in holderItem. Mutators change the list and then call
 * notifyDataSetChanged so the list view redraws. A static map of selection flags is shared by
 * every instance and replaced whenever an adapter is constructed.
 */
package cloud.dravenix.speedcntv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cloud.dravenix.speedcntv.util.CacheUtil;

import com.socks.library.KLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public abstract class MyListBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    protected String userId;
    protected int mLayoutId;
    protected String type = "";
    /**
     * Static, so every adapter sees the same map; it gains a false entry for each position getView
     * draws.
     */
    public static HashMap<Integer, Boolean> isSelected;

    public MyListBaseAdapter(Context mContext, List<T> datas, int layoutId) {
        this.mInflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.mDatas = datas;
        this.mLayoutId = layoutId;
        isSelected = new HashMap<Integer, Boolean>();
        // Read once at construction from the cached "userID", empty if none is cached.
        userId =CacheUtil.getStringData("userID", "");
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when items before it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommonViewHolder viewHolder = CommonViewHolder.get(mContext, convertView, position, mLayoutId, parent);

        // Only positions seen for the first time are filled in; an existing true or false is left
        // as it is.
        if (isSelected.get(position)==null){
          isSelected.put(position,false);
        }

        holderItem(viewHolder, mDatas.get(position), position);
        return viewHolder.getConvertView();
    }


    public abstract void holderItem(CommonViewHolder viewHolder, T t, int position);



    //更新缓存数据
    public List<T> updateCacheData(String dataType){
        // Uses dataType only for logging and returns the current list.
        KLog.e("更新的页面数据类型**"+dataType);
        return getmDatas();
    }

    public void updateList(final List<T> list) {
        // A null list becomes an empty LinkedList before appending; existing items stay, so this
        // adds to the list instead of replacing it.
        if (mDatas == null) {
            mDatas = new LinkedList<>();
        }
        mDatas.addAll(list);
        setmDatas(mDatas);
        notifyDataSetChanged();
    }


    public void add(T item) {
        if (mDatas == null) {
            mDatas = new LinkedList<>();
        }
        mDatas.add(item);
        setmDatas(mDatas);
        notifyDataSetChanged();
    }

    public void add(int position, T item) {
        if (mDatas == null) {
            mDatas = new LinkedList<>();
        }
        // position must lie from 0 to the list size, as List.add requires.
        mDatas.add(position, item);
        setmDatas(mDatas);
        notifyDataSetChanged();
    }

    public void remove(T item) {
        if (mDatas != null) {
            mDatas.remove(item);
        }
        setmDatas(mDatas);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        if (mDatas != null) {
            mDatas.remove(position);
        }
        setmDatas(mDatas);
        notifyDataSetChanged();
    }

    /**
     * Empties the same list object in place, so a caller holding it from getmDatas also sees it
     * empty.
     */
    public void clear() {
        if (mDatas != null) {
            mDatas.clear();
        }
        setmDatas(mDatas);
        notifyDataSetChanged();
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<T> getmDatas() {
        return mDatas;
    }

    /**
     * Replaces the list without notifying; callers must call notifyDataSetChanged themselves.
     */
    public void setmDatas(List<T> mDatas) {
        this.mDatas = mDatas;
    }

    public static HashMap<Integer, Boolean> getIsSelected() {
        return isSelected;
    }

    public static void setIsSelected(HashMap<Integer, Boolean> isSelected) {
        MyListBaseAdapter.isSelected = isSelected;
    }
}
