/*
 * Builds a holder that pairs the context with Glide's request manager for it; the cast expects
 * Glide to produce CustomRequestManager instances.
 */
package lannotec;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class DefaultManagerProvider implements ManagerProvider {

    @Override
    public final ManagerHolder createHolder(Context context) {
        ManagerHolder holder = new ManagerHolder();
        holder.manager = (CustomRequestManager) Glide.with(context);
        holder.context = context;
        return holder;
    }
}
