package lannotec;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.qh.mse.freevideo.R;

import java.io.File;

public final class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    CustomRequestBuilder(Glide glide, RequestManager requestManager,
                         Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Copies settings from another builder while switching the transcode type, as download-only
     * requests need.
     */
    private CustomRequestBuilder(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    @SuppressWarnings("unchecked")
    public final CustomRequestBuilder<TranscodeType> copy() {
        // The clone has this runtime class, so the cast holds.
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @SuppressWarnings("unchecked")
    private CustomRequestBuilder<TranscodeType> applyOptions(RequestOptions options) {
        return (CustomRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public final RequestBuilder<File> getDownloadOnlyRequest() {
        return new CustomRequestBuilder<File>(File.class, this).applyOptions(DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public final RequestBuilder<TranscodeType> apply(RequestOptions options) {
        return applyOptions(options);
    }

    public final CustomRequestBuilder<TranscodeType> withPlaceholder() {
        // Reuses the builder's options when they are already the custom type. Otherwise the
        // current options are copied into a new CustomRequestOptions, leaving the original object
        // unchanged.
        CustomRequestOptions options = getMutableOptions() instanceof CustomRequestOptions
                ? (CustomRequestOptions) getMutableOptions()
                : new CustomRequestOptions().applyRequestOptions(this.requestOptions);
        // The result is stored back because option methods may return a clone rather than change
        // the object in place.
        this.requestOptions = options.withPlaceholder(R.drawable.video_image_placeholder);
        return this;
    }

    public final CustomRequestBuilder<TranscodeType> withCenterCrop() {
        CustomRequestOptions options = getMutableOptions() instanceof CustomRequestOptions
                ? (CustomRequestOptions) getMutableOptions()
                : new CustomRequestOptions().applyRequestOptions(this.requestOptions);
        this.requestOptions = options.withCenterCrop();
        return this;
    }
}
