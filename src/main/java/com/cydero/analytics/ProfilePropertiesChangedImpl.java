/*
 * Turns profile property changes into high-priority events that carry one changed key each and are
 * named by a fixed system name for each kind of change. Each event is queued and the flush
 * scheduler is asked to run.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.model.EventPriority;

public class ProfilePropertiesChangedImpl implements OnProfilePropertiesChanged {

    static final String ANALYTICS_DEVICE_PROPERTY = "sys.ANALYTICS_DEVICE_PROPERTY";
    static final String ANALYTICS_UNREGISTER_PROPERTY = "sys.ANALYTICS_UNREGISTER_PROPERTY";

    private EventsController eventsController;
    private FlushScheduler flushScheduler;

    public ProfilePropertiesChangedImpl(EventsController eventsController, FlushScheduler flushScheduler) {
        this.eventsController = eventsController;
        this.flushScheduler = flushScheduler;
    }

    @Override
    public void onPropertyUpdated(String key, Object value) {
        queueEvent(EventType.DEVICE_PROPERTY, ANALYTICS_DEVICE_PROPERTY, key, value);
    }

    @Override
    public void onPropertyDeleted(String key) {
        // A deletion is sent as the key mapped to null.
        queueEvent(EventType.UNREGISTER_DEVICE_PROPERTY, ANALYTICS_UNREGISTER_PROPERTY, key, null);
    }

    private void queueEvent(EventType eventType, String eventName, String key, Object value) {
        EventDto event = new EventDto();
        event.setEventType(eventType);
        event.setPriority(EventPriority.HIGH);
        event.setTime(System.currentTimeMillis());
        event.getProperties().put(key, value);
        event.setName(eventName);

        eventsController.queue(event);
        flushScheduler.schedule();
    }
}
