package com.netksy.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.function.Supplier;

/**
 * The player's cast button: it casts the URL its media provider gives.
 */
public class CastButton extends Button {

    private Supplier<String> mediaProvider;

    public CastButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaProvider(Supplier<String> mediaProvider) {
        this.mediaProvider = mediaProvider;
    }

    public void release() {
    }
}
