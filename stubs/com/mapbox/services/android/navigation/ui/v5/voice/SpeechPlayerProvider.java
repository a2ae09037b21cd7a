// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): picks the speech player for a language (voice service or the
// device's text-to-speech); here it keeps the language and the loader.
package com.mapbox.services.android.navigation.ui.v5.voice;

import android.content.Context;

public class SpeechPlayerProvider {
    private final String language;
    private final boolean voiceLanguageSupported;
    private final VoiceInstructionLoader voiceInstructionLoader;

    public SpeechPlayerProvider(Context context, String language, boolean voiceLanguageSupported,
                                VoiceInstructionLoader voiceInstructionLoader) {
        this.language = language;
        this.voiceLanguageSupported = voiceLanguageSupported;
        this.voiceInstructionLoader = voiceInstructionLoader;
    }

    public String getLanguage() {
        return language;
    }
}
