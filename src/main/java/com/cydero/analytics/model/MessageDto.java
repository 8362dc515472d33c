/*
 * Holds one batch sent for a device: a token, a session, a sequence number, the build type and the
 * list of events, written by MessagePack in @Index order. The build type is kept as its int value
 * and mapped through BuildType on get and set.
 */
package com.cydero.analytics.model;

import java.util.ArrayList;
import java.util.List;

import org.msgpack.annotation.Index;
import org.msgpack.annotation.Message;

@Message
public class MessageDto {
  @Index(0) private String deviceToken;
  @Index(1) private String session;
  @Index(2) private int sequence;
  @Index(3) private int buildType;
  @Index(4) private List<EventDto> eventDtoList = new ArrayList<EventDto>();

  public String getDeviceToken() {
    return deviceToken;
  }

  public void setDeviceToken(String deviceToken) {
    this.deviceToken = deviceToken;
  }

  public String getSession() {
    return session;
  }

  public void setSession(String session) {
    this.session = session;
  }

  public int getSequence() {
    return sequence;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public BuildType getBuildType() {
    return BuildType.fromValue(buildType);
  }

  public void setBuildType(BuildType buildType) {
    this.buildType = buildType.getValue();
  }

  /**
   * Returns the held list itself, so events added to it become part of this message.
   */
  public List<EventDto> getEvents() {
    return eventDtoList;
  }

  public void setEvents(List<EventDto> eventDtoList) {
    this.eventDtoList = eventDtoList;
  }

  @Override
  public String toString() {
    // Prints buildType as its raw int, not as the enum name.
    return "MessageDto{" +
        "deviceToken='" + deviceToken + '\'' +
        ", session='" + session + '\'' +
        ", sequence=" + sequence +
        ", buildType=" + buildType +
        ", eventDtoList=" + eventDtoList +
        '}';
  }
}
