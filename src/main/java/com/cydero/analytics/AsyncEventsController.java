/*
 * Makes event queueing asynchronous by turning each call into a message for a handler on a
 * dedicated background looper. That handler runs the matching internal method of a
 * SyncEventsController. Because one looper handles every message, the delegate is touched only
 * from that thread, and operations run in the order they were sent.
 */
package com.cydero.analytics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cydero.analytics.api.AnalyticsApi;
import com.cydero.analytics.model.EventDto;

/**
 * Concrete implementation for event queueing.
 */
class AsyncEventsController implements EventsController {

  private final SyncEventsController delegate;
  private final EventsHandler eventsHandler;
  /**
   * Message codes; the switch below relies only on their being distinct.
   */
  private static final int QUEUE_EVENT = 420;
  private static final int INIT = 666;
  private static final int FLUSH_EVENTS = 777;
  private static final int PURGE = 888;

  public AsyncEventsController(Settings settings, DeviceTokenProvider deviceTokenProvider,
                               AnalyticsApi api, DeviceStatus deviceStatus, SequenceCounter sequenceCounter) {
    delegate = new SyncEventsController(settings, deviceTokenProvider, api, deviceStatus, sequenceCounter);
    // getLooper blocks until the started thread has prepared its looper, so the handler can be
    // built right after start.
    HandlerThread handlerThread = new HandlerThread("TitanLooper");
    handlerThread.start();
    Looper looper = handlerThread.getLooper();
    eventsHandler = new EventsHandler(looper);
    // Sent from the constructor, so INIT is first in the queue and internalInit runs before any
    // later queue, flush or purge call.
    Message message = eventsHandler.obtainMessage(INIT);
    message.sendToTarget();
  }
  @Override public void queue(EventDto eventDto) {
    Message message = eventsHandler.obtainMessage(QUEUE_EVENT, eventDto);
    message.sendToTarget();
  }

  @Override public void flush() {
    Message message = eventsHandler.obtainMessage(FLUSH_EVENTS);
    message.sendToTarget();
  }

  @Override public void purge() {
    Message message = eventsHandler.obtainMessage(PURGE);
    message.sendToTarget();
  }

  @Override public int size() {
    return 0;
  }

  private final class EventsHandler extends Handler {

    public EventsHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // Codes not listed fall through and are ignored.
      switch (msg.what) {
        case QUEUE_EVENT:
          EventDto eventDto = (EventDto) msg.obj;
          // A null event posted through queue is dropped here instead of being passed on.
          if (eventDto != null) {
            delegate.internalQueue(eventDto);
          }
          break;
        case FLUSH_EVENTS:
          delegate.internalFlush();
          break;
        case INIT:
          delegate.internalInit();
          break;
        case PURGE:
          delegate.internalPurge();
          break;
      }
    }
  }
}
