/*
 * Static pass-throughs that create or configure platform builders for attribution sources, content
 * info and audio recording. Each setter forwards its argument unchanged to the matching builder
 * method and returns nothing, so the builder must be built by the caller afterwards.
 */
package app.renlelin.callbacks;

import android.content.AttributionSource;
import android.content.ClipData;
import android.content.Context;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public abstract class ApiCompat {
    /**
     * Wraps the AttributionSource.Builder constructor for the given uid; the returned builder
     * still needs build() before use.
     */
    public static AttributionSource.Builder newAttributionBuilder(int uid) {
        return new AttributionSource.Builder(uid);
    }

    /**
     * The source value is passed straight to ContentInfo.Builder, which defines which source codes
     * it accepts.
     */
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clip, int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void noop() {
    }

    public static void setRecordContext(AudioRecord.Builder builder, Context context) {
        builder.setContext(context);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri linkUri) {
        builder.setLinkUri(linkUri);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }
}
