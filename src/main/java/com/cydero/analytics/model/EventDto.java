/*
 * Holds one analytics event as a MessagePack message. The @Index values fix the field order when
 * it is written, and the two enum-typed properties are stored as their int values and turned back
 * through fromValue on each read. equals and hashCode use the same six fields, so two events match
 * only when time, priority, type, name, duplicate index and properties all agree.
 */
package com.cydero.analytics.model;

import com.cydero.analytics.EventType;
import com.cydero.analytics.util.PrimitiveDictionary;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class EventDto {
  @Index(0) private long time;
  /**
   * An event whose priority is never set keeps MEDIUM's value; setPriority overwrites it with the
   * given constant's int.
   */
  @Index(1) private int priority = EventPriority.MEDIUM.getValue();
  @Index(2) private int eventType;
  @Index(3) private String name;
  @Index(4) private int duplicateIndex;
  /**
   * Starts as an empty dictionary rather than null, so equals and hashCode can call into it
   * directly.
   */
  @Index(5) private PrimitiveDictionary properties = new PrimitiveDictionary();

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public EventPriority getPriority() {
    return EventPriority.fromValue(priority);
  }

  public void setPriority(EventPriority priority) {
    this.priority = priority.getValue();
  }

  public EventType getEventType() {
    return EventType.fromValue(eventType);
  }

  public void setEventType(EventType eventType) {
    this.eventType = eventType.getValue();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getDuplicateIndex() {
    return duplicateIndex;
  }

  public void setDuplicateIndex(int duplicateIndex) {
    this.duplicateIndex = duplicateIndex;
  }

  public PrimitiveDictionary getProperties() {
    return properties;
  }

  public void setProperties(PrimitiveDictionary properties) {
    this.properties = properties;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    EventDto eventDto = (EventDto) o;

    if (duplicateIndex != eventDto.duplicateIndex) return false;
    if (eventType != eventDto.eventType) return false;
    if (priority != eventDto.priority) return false;
    if (time != eventDto.time) return false;
    if (name != null ? !name.equals(eventDto.name) : eventDto.name != null) return false;
    if (!properties.equals(eventDto.properties)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Folds the 64-bit time into 32 bits by XORing its high half onto its low half, then mixes in
    // each further field with the usual multiply-by-31 step.
    int result = (int) (time ^ (time >>> 32));
    result = 31 * result + priority;
    result = 31 * result + eventType;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + duplicateIndex;
    result = 31 * result + properties.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "EventDto{" +
        "time=" + time +
        ", priority=" + priority +
        ", eventType=" + eventType +
        ", name='" + name + '\'' +
        ", duplicateIndex=" + duplicateIndex +
        ", properties=" + properties +
        '}';
  }
}
