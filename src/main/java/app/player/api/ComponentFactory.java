/*
 * Declares a factory that produces a view holder for a ViewKey and a renderer for a ConfigKey,
 * each given a default class.
 */
package app.player.api;

import app.key.ViewKey;

import app.holder.ViewHolder;

import app.render.ConfigKey;
import app.render.Renderer;

public interface ComponentFactory {
    ViewHolder createView(ViewKey key, Class defaultClz);
    Renderer createRenderer(ConfigKey key, Class defaultClz);
}
