/*
 * Acts as Robolectric's NotificationManager shadow and keeps every notification posted with id
 * 2828 in a static list, which Host.pulse reads and clears.
 */
package com.cydevex.pixelpulse;

import android.app.Notification;
import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each pulse as it is posted. Robolectric keeps posted notifications in statics, so the
 * pulse thread of an earlier service (each pass ends by cancelling id 2828) can take a new pulse
 * away before a test has looked at it.
 */
@Implements(NotificationManager.class)
public class PulseRecorder extends ShadowNotificationManager {
    /**
     * Copy-on-write, because posts can arrive from the pulsing thread while a test thread reads
     * and clears the list.
     */
    static final List<Notification> PULSES = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected void notify(String tag, int id, Notification notification) {
        // Only id 2828 is recorded, but every post still reaches the normal shadow below, so
        // getNotification keeps working.
        if (id == 2828) {
            PULSES.add(notification);
        }
        super.notify(tag, id, notification);
    }
}
