/*
 * Wraps one inflated list row: the holder is stored as the row view's tag, so a recycled
 * convertView gives back the same holder, and child views found by id are cached in a map so each
 * id is usually searched once per row.
 */
package cloud.dravenix.speedcntv.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class CommonViewHolder {
    public View mConvertView;
    public Context context;
    public HashMap<Integer, View> map = new HashMap<>();

    /**
     * position and parent are not used; the layout is inflated with no parent.
     */
    public CommonViewHolder(Context context, int position, int layoutId, ViewGroup parent) {
        mConvertView = View.inflate(context, layoutId, null);
        mConvertView.setTag(this);
    }

    /**
     * 得到一个viewHolder对象
     *
     * @param context     context
     * @param convertView 复用的convertView
     * @param position    当前item的位置
     * @return return
     */
    public static CommonViewHolder get(Context context, View convertView, int position, int layoutId, ViewGroup parent) {
        // A null convertView means there is no row to reuse; otherwise its tag is taken to be a
        // holder made by this constructor.
        if (convertView == null) {
            return new CommonViewHolder(context, position, layoutId, parent);
        } else {
            return (CommonViewHolder) convertView.getTag();
        }
    }

    /**
     * 在item中通过id来得到view
     *
     * @param viewID viewId
     * @param <T>    T
     * @return return
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewID) {
        View view = map.get(viewID);
        // An id not present in the layout maps to null and is searched for again on the next call.
        if (view == null) {
            view = mConvertView.findViewById(viewID);
            map.put(viewID, view);
        }
        return (T) view;
    }

    /**
     * 这是这个item的view，用来对应convertView
     *
     * @return
     */
    public View getConvertView() {
        return mConvertView;
    }
}
