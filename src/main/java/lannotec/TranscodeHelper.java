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
            // A new wrapper around a copy of the builder, so edits to one leave the other alone.
            RequestWrapper<T> copy = new RequestWrapper<>(this.request.copy(), this.context);
            copy.startOffset = this.startOffset;
            copy.totalSize = this.totalSize;
            copy.cancelled = this.cancelled;
            return copy;
        }
    }
}
