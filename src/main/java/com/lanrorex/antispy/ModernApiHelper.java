/*
 * Thin static wrappers that pass their arguments straight to newer platform APIs: rounded corners
 * from window insets, ContentInfo builders for received content, and expedited jobs.
 */
package com.lanrorex.antispy;

import android.app.job.JobInfo;
import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/**
 * Static wrappers around newer platform APIs.
 */

public abstract class ModernApiHelper {

    /**
     * The platform returns null when the display reports no rounded corner there.
     */
    public static RoundedCorner getTopLeftRoundedCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    /**
     * It may be null as well.
     */
    public static RoundedCorner getTopRightRoundedCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }

    /**
     * The builder starts from the clip data and source; flags, link URI and extras are optional
     * and are set through the methods below before build().
     */
    public static ContentInfo.Builder createContentInfoBuilder(ClipData clipData, int source) {
        return new ContentInfo.Builder(clipData, source);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int flags) {
        builder.setFlags(flags);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }

    /**
     * The flag is always set to true; the finished JobInfo must still meet the platform rules for
     * expedited work when it is built.
     */
    public static void setExpeditedJob(JobInfo.Builder jobInfoBuilder) {
        jobInfoBuilder.setExpedited(true);
    }
}
