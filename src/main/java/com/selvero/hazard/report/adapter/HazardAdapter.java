/*
 * Binds each ReportModel item to a recycled row view of the list. getView inflates the row layout
 * only when no recycled view is given, caches its child views in a ViewHolder kept as the view's
 * tag, then fills the title, detail, time, comment count, handled star and an optional thumbnail
 * from the item at that position. The items come from the BaseAdapter superclass through getItem.
 */
package com.selvero.hazard.report.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvero.base.http.HttpUtils;
import com.selvero.base.utils.DateUtil;
import com.selvero.hazard.report.R;
import com.selvero.hazard.report.model.ReportModel;
import com.selvero.hazard.report.util.StringUtil;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class HazardAdapter extends BaseAdapter<ReportModel> {

    Context mContext;

    public HazardAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means no recycled row is available, so the layout is inflated and its
        // children looked up once; otherwise the holder stored as the tag is reused, which relies
        // on every row view having been built by this branch.
        if (convertView == null) {

            convertView = View.inflate(mContext, R.layout.list_item_report, null);
            viewHolder = new ViewHolder();

            viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.mTitleTv = (TextView) convertView.findViewById(R.id.title);
            viewHolder.mDetailTv = (TextView) convertView.findViewById(R.id.detail);
            viewHolder.mCreateTime = (TextView) convertView.findViewById(R.id.create_time);
            viewHolder.mCommentNum = (TextView) convertView.findViewById(R.id.comment_num);
            viewHolder.mHandledTv = (TextView) convertView.findViewById(R.id.handled);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ReportModel model = getItem(position);

        // An empty or null title falls back to a placeholder string.
        viewHolder.mTitleTv.setText(TextUtils.isEmpty(model.title) ? mContext.getString(R.string.msg_no_title) : model.title);
        viewHolder.mDetailTv.setText(StringUtil.toDBC(model.detail));

        viewHolder.mCreateTime.setText(mContext.getString(R.string.msg_icon_clock)
                + DateUtil.getFormatDateTime(model.createOn));

        // A null comment count is shown as "0".
        viewHolder.mCommentNum.setText(mContext.getString(R.string.msg_icom_comment_num)
                + (model.commentNum == null ? "0" : model.commentNum));

        // Only the exact string "YES" marks an item as handled; null or any other value shows the
        // outline star.
        if ("YES".equals(model.handled)) {
            viewHolder.mHandledTv.setText(R.string.msg_icon_star);
        } else {
            viewHolder.mHandledTv.setText(R.string.msg_icon_star_o);
        }

        // Rows are recycled, so visibility is set in both branches; otherwise a row reused from an
        // item that had an image could keep showing it.
        if (TextUtils.isEmpty(model.filePaths)) {
            viewHolder.mImageView.setVisibility(View.GONE);
        } else {
            viewHolder.mImageView.setVisibility(View.VISIBLE);
            // The corner transformation uses radius 6 and margin 0, and the request is tagged with
            // this adapter so that all of its image requests can be handled together by that tag.
            HttpUtils.getInstance().loadImageSmall(model.filePaths)
                    .transform(new RoundedCornersTransformation(6, 0))
                    .tag(HazardAdapter.this)
                    .noFade()
                    .into(viewHolder.mImageView);
        }
        return convertView;
    }

    /**
     * Caches one row's child views so a recycled row skips the findViewById lookups.
     */
    class ViewHolder {
        ImageView mImageView;
        TextView mTitleTv;
        TextView mDetailTv;
        TextView mCreateTime;
        TextView mCommentNum;
        TextView mHandledTv;
    }
}
