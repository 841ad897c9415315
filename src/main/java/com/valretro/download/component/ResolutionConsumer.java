/*
 * Carries the M3U8 resolution dialog's choice back to ListClickHandler: it keeps the task id,
 * context, plan and master url from the click, casts the chosen object to M3U8ResolutionInfo and
 * hands all of it to resolveM3u8Async.
 */
package com.valretro.download.component;

import android.content.Context;

import com.valretro.download.core.Plan;
import com.valretro.download.m3u8.M3U8ResolutionInfo;

import java.util.function.Consumer;

public final class ResolutionConsumer implements Consumer {
    public final ListClickHandler owner;
    public final long taskId;
    public final Context context;
    public final Plan plan;
    public final String url;

    public ResolutionConsumer(ListClickHandler owner, long taskId, Context context, Plan plan, String url) {
        this.owner = owner;
        this.taskId = taskId;
        this.context = context;
        this.plan = plan;
        this.url = url;
    }

    @Override
    public final void accept(Object object) {
        ListClickHandler.resolveM3u8Async(owner, taskId, context, plan, url, (M3U8ResolutionInfo) object);
    }
}
