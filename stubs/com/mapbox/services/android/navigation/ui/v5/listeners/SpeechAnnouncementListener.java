// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): may change an announcement before it is spoken; null drops it.
package com.mapbox.services.android.navigation.ui.v5.listeners;

import com.mapbox.services.android.navigation.ui.v5.voice.SpeechAnnouncement;

public interface SpeechAnnouncementListener {
    SpeechAnnouncement willVoice(SpeechAnnouncement announcement);
}
