package app.server;

import android.content.Context;
import android.net.Uri;

import java.util.function.Supplier;

public abstract class MediaSourceBase {
    protected Context context;

    public MediaSourceBase(Context context, Supplier<String> urlGetter) {
        this.context = context;
        this.urlSupplier = urlGetter;
    }

    private Supplier<String> urlSupplier;

    // Web addresses are used as they are; local content is served through the local web server
    protected String resolveUrl() {
        String source = urlSupplier.get();
        // Only these two prefixes count as web addresses. A null from the supplier throws here.
        if (source.startsWith("http://") || source.startsWith("https://")) return source;
        // Returns null when the content's size and name can't be read.
        return WebServerService.registerVideo(context, Uri.parse(source));
    }
}
