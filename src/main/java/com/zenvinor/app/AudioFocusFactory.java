/*
 * Returns a fresh AudioFocusRequest.Builder for the given focus-gain value.
 */
package com.zenvinor.app;

import android.media.AudioFocusRequest;

public abstract class AudioFocusFactory {

    public static AudioFocusRequest.Builder create(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
