package lannotec;

import android.content.Context;

public final class TranscodeHelper {

    public static final class RequestWrapper<T> {

        public CustomRequestBuilder<T> request;
        private Context context;
        private long startOffset = 0l;
        private long totalSize = 0l;
        private boolean cancelled = false;

        public RequestWrapper(CustomRequestBuilder<T> request, Context context) {
            this.request = request;
            this.context = context;
        }

        @Override
        public final Object clone() {
            // Swaps in a copy of the builder and returns this same wrapper, not a new one, so the
            // caller and the original share one object.
            this.request = this.request.copy();
            return this;
        }
    }
}
