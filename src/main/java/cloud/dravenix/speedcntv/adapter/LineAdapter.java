/*
 * Binds each line entry to a row with an icon, a name and a check mark. The first row is shown as
 * the free line when its name is empty or already the free-line label; every other row gets the
 * VIP icon and its own name. The checked row is picked by comparing the shown name with the name
 * cached under "normalline", falling back to row 0 when nothing is cached.
 */
package cloud.dravenix.speedcntv.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cloud.dravenix.speedcntv.R;
import cloud.dravenix.speedcntv.jsonbean.LineInfo;
import cloud.dravenix.speedcntv.jsonbean.UserJson;
import cloud.dravenix.speedcntv.util.CacheUtil;
import cloud.dravenix.speedcntv.util.StringUtils;
import cloud.dravenix.speedcntv.util.UIUtils;
import cloud.dravenix.speedcntv.util.UserUtils;

import java.util.List;

public class LineAdapter extends MyListBaseAdapter<LineInfo.OutBean.NormalGatesBean> {

    private Context context;

    private List<LineInfo.OutBean.NormalGatesBean> mDatas;
    private UserJson.OutBean.UserBean userBean;
    public LineAdapter(Context mContext, List<LineInfo.OutBean.NormalGatesBean> mDatas, int mLayoutId) {
        super(mContext, mDatas, mLayoutId);

        this.context = mContext;
        this.mDatas = mDatas;
        userBean = UserUtils.getInitUser();

    }

    @Override
    public void holderItem(CommonViewHolder holder, final LineInfo.OutBean.NormalGatesBean bean, final int position) {

        ImageView lineIcon = holder.getView(R.id.line_icon);
        TextView lineName = holder.getView(R.id.line_name);
        TextView line_checked=holder.getView(R.id.line_checked);

        // Example: a first entry with an empty name is shown with the free-line label, so it can
        // still match a cached free-line choice below.
        if (position == 0
                && (StringUtils.isEmpty(bean.getName()) || bean.getName().equals(context.getString(R.string.line_free)))) {
            lineIcon.setImageResource(R.drawable.ic_line_free_icon);
            lineName.setText(context.getString(R.string.line_free));
        }else {
            lineIcon.setImageResource(R.drawable.ic_line_vip_icon);
            lineName.setText(bean.getName());
        }

        //选中的ICON
        String savedLine = CacheUtil.getStringData("normalline", "");
        // Compares the displayed text, not bean.getName(); the two can differ only on the first
        // row.
        String name=lineName.getText().toString();
        // With nothing cached, row 0 is marked as chosen and every other row is drawn plain.
        if (StringUtils.isEmpty(savedLine)) {
            if (position == 0) {
                lineName.setTextColor(UIUtils.getColor(R.color.main_color));
                line_checked.setBackground(UIUtils.getDrawable(R.drawable.ic_dialog_yes));
            }else {
                lineName.setTextColor(UIUtils.getColor(R.color.white));
                line_checked.setBackground(UIUtils.getDrawable(R.drawable.bg_cricle_white));
            }
        }else {
            if (savedLine.equals(name)){
                // Writes back the same value it just matched, so the cached choice stays
                // unchanged.
                CacheUtil.cacheStringData("normalline",name);
                lineName.setTextColor(UIUtils.getColor(R.color.main_color));
                line_checked.setBackground(UIUtils.getDrawable(R.drawable.ic_dialog_yes));
            }else {
                lineName.setTextColor(UIUtils.getColor(R.color.white));
                line_checked.setBackground(UIUtils.getDrawable(R.drawable.bg_cricle_white));
            }
        }

    }
}
