package lannotec;

import com.qh.mse.freevideo.R;

public final class ResourceIds {
    public static final class layout {
        public static final int toast_layout = R.layout.toast_layout;
        public static final int toast_click = R.layout.toast_click;
    }

    public static final class id {
        public static final int message = R.id.message;
    }
}
