package com.velvino.component;

import filter.UrlFilter;

import presenter.PresenterRegistry;

import fallback.FallbackPresenter;

import service.AppServices;

import app.main.AppBase;

import app.web.ScriptManager;

public final class VelvinoApplicationImpl extends AppBase {

    @Override
    public void onCreate() {
        super.onCreate();

        // URLs that ScriptManager classifies as FLV live streams are blocked, and TS live streams
        // are allowed; both checks use this application as context.
        AppServices.setUrlFilter(new UrlFilter(
                this::shouldBlockRequest,
                this::shouldAllowRequest
        ));

        PresenterRegistry.enable(new FallbackPresenter());
    }

    private Boolean shouldBlockRequest(String url) {
        return ScriptManager.isFlvLiveUrl(this, url);
    }

    private Boolean shouldAllowRequest(String url) {
        return ScriptManager.isTsLiveUrl(this, url);
    }
}
