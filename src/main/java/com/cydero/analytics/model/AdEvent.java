/*
 * Seven ad lifecycle steps, from request to reward, named in ad events.
 */
package com.cydero.analytics.model;

/**
 * What happened to an ad. The engine passes these by name, and events send the name.
 */
public enum AdEvent {
  REQUEST,
  LOAD,
  FAIL,
  SHOW,
  CLICK,
  CLOSE,
  REWARD
}
