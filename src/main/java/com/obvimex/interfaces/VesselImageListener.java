package com.obvimex.interfaces;

import com.android.volley.toolbox.ImageLoader;

/**
 * Receives an image that a view rule asked Volley for.
 */
public interface VesselImageListener extends ImageLoader.ImageListener {
}
