// Stand-in for org.xms.f.messaging.RemoteMessage (HMS/GMS converter layer over Firebase/HMS push messages, not
// served): the data map and the optional notification part of a push message.
package org.xms.f.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * Unlike Firebase's RemoteMessage, which also gives sender, message id, sent time, TTL and
 * priority, this stub holds only data and notification.
 */
public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data == null ? Collections.<String, String>emptyMap() : data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /** Display part of a push message; any field may be missing (null). */
    public static class Notification {
        /**
         * Firebase's Notification also gives icon, tag, click action and image URL, which this
         * stub lacks.
         */
        private final String title;
        private final String body;
        private final String color;
        private final String channelId;
        private final String sound;
        private final boolean sticky;
        private final boolean defaultSound;
        private final boolean defaultLightSettings;
        private final boolean defaultVibrateSettings;
        private final int[] lightSettings;
        private final long[] vibrateTimings;

        public Notification(String title, String body, String color, String channelId, String sound,
                            boolean sticky, boolean defaultSound, boolean defaultLightSettings,
                            boolean defaultVibrateSettings, int[] lightSettings, long[] vibrateTimings) {
            this.title = title;
            this.body = body;
            this.color = color;
            this.channelId = channelId;
            this.sound = sound;
            this.sticky = sticky;
            this.defaultSound = defaultSound;
            this.defaultLightSettings = defaultLightSettings;
            this.defaultVibrateSettings = defaultVibrateSettings;
            this.lightSettings = lightSettings;
            this.vibrateTimings = vibrateTimings;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }

        public String getColor() { return color; }

        public String getChannelId() { return channelId; }

        public String getSound() { return sound; }

        public boolean getSticky() { return sticky; }

        public boolean getDefaultSound() { return defaultSound; }

        public boolean getDefaultLightSettings() { return defaultLightSettings; }

        public boolean getDefaultVibrateSettings() { return defaultVibrateSettings; }

        /** Colour, on-time and off-time (ms) of the light, or null. */
        public int[] getLightSettings() { return lightSettings; }

        public long[] getVibrateTimings() { return vibrateTimings; }
    }
}
