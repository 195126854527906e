/*
 * A Glide request builder subclass whose copy and option calls return CustomRequestBuilder rather
 * than the base type, so chained calls keep access to withPlaceholder and withCenterCrop.
 * CustomRequestManager.as creates it, and its download-only variant takes over this builder's
 * state through the copy constructor.
 */
package lannotec;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.BaseRequestOptions;
import com.qh.mse.freevideo.R;

import java.io.File;

public final class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    CustomRequestBuilder(Glide glide, RequestManager requestManager,
                         Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Copies the other builder's state under a new transcode class; the File request below is
     * built this way.
     */
    private CustomRequestBuilder(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    @SuppressWarnings("unchecked")
    public final CustomRequestBuilder<TranscodeType> copy() {
        // Object.clone keeps the runtime class, so the cast to this subclass holds.
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    @SuppressWarnings("unchecked")
    private CustomRequestBuilder<TranscodeType> applyOptions(BaseRequestOptions<?> options) {
        return (CustomRequestBuilder<TranscodeType>) super.apply(options);
    }

    @Override
    public final RequestBuilder<File> getDownloadOnlyRequest() {
        // The File-typed copy keeps this builder's settings and then gets Glide's download-only
        // options applied on top.
        return new CustomRequestBuilder<File>(File.class, this).applyOptions(DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public final RequestBuilder<TranscodeType> apply(BaseRequestOptions<?> options) {
        return applyOptions(options);
    }

    /**
     * The builder holds its own options, so the result of each option call is this same builder.
     */
    @SuppressWarnings("unchecked")
    public final CustomRequestBuilder<TranscodeType> withPlaceholder() {
        return (CustomRequestBuilder<TranscodeType>) placeholder(R.drawable.video_image_placeholder);
    }

    @SuppressWarnings("unchecked")
    public final CustomRequestBuilder<TranscodeType> withCenterCrop() {
        // centerCrop scales the image until it fills the target, then crops whatever overflows.
        return (CustomRequestBuilder<TranscodeType>) centerCrop();
    }
}
