package com.dravotec.petnfans.activity.promotion;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of a promotion coupon row (listview_shop_coupon_row), which the shop profile fills.
 */
public class PromotionList2Activity {

    public static class ViewHolder {
        public ImageView icon;
        public TextView field1Text;
        public TextView field2Text;
        public TextView validUntilText;
        public FrameLayout frame;
    }
}
