/*
 * A Glide request manager that hands out CustomRequestBuilder instances and stores its default
 * options as CustomRequestOptions. Glide calls as for each typed request, and the load overloads
 * pass through it, so callers get the custom builder without casting.
 */
package lannotec;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class CustomRequestManager extends RequestManager {

    public CustomRequestManager(Glide glide,
                                Lifecycle lifecycle,
                                RequestManagerTreeNode treeNode,
                                Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    private void setCustomizedRequestOptions(RequestOptions toSet) {
        // Options that already have the custom type are stored as given. Any other options are
        // copied onto a fresh CustomRequestOptions. For example, plain RequestOptions carrying a
        // decode format become a custom instance with that same format.
        if (toSet instanceof CustomRequestOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new CustomRequestOptions().applyRequestOptions(toSet));
        }
    }

    @Override
    public final void setRequestOptions(RequestOptions requestOptions) {
        setCustomizedRequestOptions(requestOptions);
    }

    @Override
    public final <ResourceType> CustomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return new CustomRequestBuilder<>(glide, this, resourceClass, context);
    }

    @SuppressWarnings("unchecked")
    public final CustomRequestBuilder<Drawable> loadObject(Object model) {
        // The cast relies on super.load getting its builder through the overridden as method.
        return (CustomRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public final CustomRequestBuilder<Drawable> load(String string) {
        return loadObject(string);
    }

    @Override
    public final CustomRequestBuilder<Drawable> load(Object model) {
        return loadObject(model);
    }
}
