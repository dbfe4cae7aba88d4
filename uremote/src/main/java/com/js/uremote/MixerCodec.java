/*
 * Forwards each frame and the current MixerInfo to MixerFrameDecoder and returns whatever it
 * produces.
 */
package com.js.uremote;

import com.js.uremote.mixer.MixerFrameDecoder;
import com.js.uremote.mixer.MixerInfo;

final class MixerCodec {
    private MixerCodec() { }

    static MixerInfo apply(byte[] frame, MixerInfo current) {
        return MixerFrameDecoder.apply(frame, current);
    }
}
