package com.netksy.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import dlna.DlnaCaster;

import java.util.function.Supplier;

/**
 * The player's cast button: a DlnaCaster looks for renderers from the moment the media provider is
 * set, and a click shows its device dialog.
 */
public class CastButton extends ImageButton {
    private DlnaCaster caster;

    public CastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (caster != null) caster.showDeviceDialog();
        });
    }

    public void setMediaProvider(Supplier<String> mediaUrlProvider) {
        release();
        caster = new DlnaCaster(getContext(), mediaUrlProvider);
    }

    public void release() {
        if (caster != null) {
            caster.release();
            caster = null;
        }
    }
}
