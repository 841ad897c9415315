package com.velvino.component;

import garvavo.DownloadHelper;

import presenter.PresenterRegistry;

import fallback.FallbackPresenter;

import service.AppServices;

import app.main.AppBase;

import app.web.ScriptManager;

public final class VelvinoApplicationImpl extends AppBase {

    @Override
    public void onCreate() {
        super.onCreate();

        // The download handler tells FLV live streams (first check) and TS live streams (second
        // check) by the URLs ScriptManager's config names; both checks use this application as context.
        AppServices.setUrlFilter(new DownloadHelper(
                this::isFlvLiveUrl,
                this::isTsLiveUrl
        ));

        PresenterRegistry.enable(new FallbackPresenter());
    }

    private Boolean isFlvLiveUrl(String url) {
        return ScriptManager.isFlvLiveUrl(this, url);
    }

    private Boolean isTsLiveUrl(String url) {
        return ScriptManager.isTsLiveUrl(this, url);
    }
}
