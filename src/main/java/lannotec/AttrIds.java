package lannotec;

import com.qh.mse.freevideo.R;

public final class AttrIds {
    public static final class RecyclerTabStyleable {
        public static final int[] AutoRotate = R.styleable.AutoRotate;
        public static final int[] rtl_RecyclerTabLayout = R.styleable.rtl_RecyclerTabLayout;
    }
}
