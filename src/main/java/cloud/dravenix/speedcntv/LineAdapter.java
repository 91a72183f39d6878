/*
 * Feeds a list view with rows built from address and description pairs added through addData, kept
 * in insertion order. Each bind in getView reuses or inflates a row layout and sets the
 * description. It then picks the icon and text color from a limit read through SpeedDriver, and
 * shows a yes or no mark by comparing the row's address with the stored gate address.
 */
package cloud.dravenix.speedcntv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.dravenix.dravenix.SpeedDriver;

import java.util.ArrayList;
import java.util.List;

public class LineAdapter extends BaseAdapter {

    /**
     * Position i in the list is index i here, and getItemId returns that same index.
     */
    private List<LineData> mDatas = new ArrayList<>();


    private Context mContext;

    public LineAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int i) {
        return mDatas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if(i>=mDatas.size())
            return null;

        // A recycled row is reused as is; the layout is inflated only when none is supplied.
        if(view==null)
        {
            view = View.inflate(mContext, R.layout.adapter_line_item, null);
        }

        LineData data = mDatas.get(i);

        ImageView iv_pic = (ImageView)view.findViewById(R.id.line_icon);
        TextView tv_name = (TextView)view.findViewById(R.id.line_name);
        TextView tv_checked = (TextView)view.findViewById(R.id.line_checked);
        tv_name.setText(data.lineDesc);

        // The limit is read again on every bind. Below 5 * 1024 = 5120, only position 0 gets the
        // free icon and normal color: with a limit of 2048, row 0 is normal and row 1 uses the
        // hint color. At 5120 or above, every row gets the VIP icon and normal color.
        if(SpeedDriver.getUserInfoLong("limitkbps")<(5*1024))
        {
            if(i==0)
            {
                iv_pic.setImageResource(R.drawable.ic_line_free_icon);
                // Colors and drawables come from MainActivity.mainActivity's resources, so that
                // static field must be set before any row is drawn.
                tv_name.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.nomalcolor));
            }
            else
            {
                iv_pic.setImageResource(R.drawable.ic_line_vip_icon);
                tv_name.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.hintcolor));
            }

        }
        else
        {
            iv_pic.setImageResource(R.drawable.ic_line_vip_icon);
            tv_name.setTextColor(MainActivity.mainActivity.getResources().getColor(R.color.nomalcolor));
        }


        String lastaddr = SpeedDriver.getUserParamString("gateAddr","192.168.8.8");
        // Every row whose address equals the stored one (or the default when unset) gets the yes
        // mark, so duplicate addresses are all marked; a null lineAddr throws here.
        if(data.lineAddr.equals(lastaddr))
        {
            tv_checked.setBackground(MainActivity.mainActivity.getResources().getDrawable(R.drawable.ic_dialog_yes));
        }
        else
        {
            tv_checked.setBackground(MainActivity.mainActivity.getResources().getDrawable(R.drawable.ic_dialog_no));
        }


        return view;
    }

    public static class LineData {
        public String lineAddr;
        public String lineDesc;

        public LineData(String addr,String desc) {
            this.lineAddr = addr;
            this.lineDesc = desc;
        }
    }

    public void addData(String addr,String desc)
    {
        // Appends at the end, so rows appear in the order they were added.
        mDatas.add(new LineData(addr,desc));
    }


}
