/*
 * Glide request options whose apply and placeholder calls return CustomRequestOptions, so
 * CustomRequestManager can merge any options into this type and still chain the custom methods.
 */
package lannotec;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class CustomRequestOptions extends RequestOptions implements Cloneable {

    public CustomRequestOptions() {
        super();
    }

    public final CustomRequestOptions applyRequestOptions(BaseRequestOptions<?> options) {
        // Copies the given options' set values onto an object of this class, which is why the cast
        // holds.
        return (CustomRequestOptions) super.apply(options);
    }

    @Override
    public final RequestOptions apply(BaseRequestOptions<?> options) {
        return applyRequestOptions(options);
    }

    @Override
    public final RequestOptions placeholder(int resourceId) {
        return withPlaceholder(resourceId);
    }

    public final CustomRequestOptions withPlaceholder(int resourceId) {
        return (CustomRequestOptions) super.placeholder(resourceId);
    }

    public final CustomRequestOptions withCenterCrop() {
        return (CustomRequestOptions) super.centerCrop();
    }
}
