/*
 * Configures the app-wide Glide instance. Decodes prefer RGB_565, modules declared in the manifest
 * are skipped, and when ManagerSingleton's flag is set the network loader for GlideUrl is swapped
 * for an OkHttp one.
 */
package lannotec;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;

@GlideModule
public final class GlideConfigModule extends AppGlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // RGB_565 stores a pixel in 2 bytes instead of 4, which halves bitmap memory but gives up
        // alpha.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    @Override
    public final boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public final void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);
        ManagerSingleton.getInstance();
        if (ManagerSingleton.isOkHttpEnabled()) {
            // replace drops the default GlideUrl-to-InputStream loaders, so network URLs go
            // through the shared OkHttp client.
            registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(HttpClientFactory.getClient()));
        }
    }
}
