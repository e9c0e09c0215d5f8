/*
 * Adapter that passes each accepted value to a VideoRecordEventListener as a record event.
 */
package io.flutter.plugins.camerax;

import util.ValueConsumer;
import video.RecordEvent;

public final class VideoRecordEventConsumer implements ValueConsumer {
    public final VideoRecordEventListener listener;

    public VideoRecordEventConsumer(VideoRecordEventListener videoRecordEventListener) {
        this.listener = videoRecordEventListener;
    }

    public void accept(Object obj) {
        // A value that is not a RecordEvent throws ClassCastException; null passes the cast and
        // reaches onEvent.
        this.listener.onEvent((RecordEvent) obj);
    }
}
