// Stand-in for the Mapbox Navigation UI SDK 0.42 (not served): a text to speak, plain and as SSML.
package com.mapbox.services.android.navigation.ui.v5.voice;

import androidx.annotation.Nullable;

public class SpeechAnnouncement {
    private final String announcement;
    private final String ssmlAnnouncement;

    private SpeechAnnouncement(String announcement, String ssmlAnnouncement) {
        this.announcement = announcement;
        this.ssmlAnnouncement = ssmlAnnouncement;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String announcement() {
        return announcement;
    }

    @Nullable
    public String ssmlAnnouncement() {
        return ssmlAnnouncement;
    }

    public static class Builder {
        private String announcement;
        private String ssmlAnnouncement;

        public Builder announcement(String announcement) {
            this.announcement = announcement;
            return this;
        }

        public Builder ssmlAnnouncement(@Nullable String ssmlAnnouncement) {
            this.ssmlAnnouncement = ssmlAnnouncement;
            return this;
        }

        public SpeechAnnouncement build() {
            if (announcement == null) throw new IllegalStateException("Missing required property: announcement");
            return new SpeechAnnouncement(announcement, ssmlAnnouncement);
        }
    }
}
