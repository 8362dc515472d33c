/*
 * Six ad formats, from banner to offer wall, named in ad events.
 */
package com.cydero.analytics.model;

/**
 * The kind of ad. The engine passes these by name, and events send the name.
 */
public enum AdType {
  BANNER,
  INTERSTITIAL,
  VIDEO,
  REWARDED_VIDEO,
  NATIVE,
  OFFER_WALL
}
