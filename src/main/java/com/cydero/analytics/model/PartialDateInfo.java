/*
 * Holds a calendar date whose year or day may be absent, with each absent part stored as -1. The
 * factories build an instance, run assertValid, and return null after logging when the check
 * fails; fromDate reads a full date in UTC. age turns the stored parts into whole 365-day years
 * elapsed since that date.
 */
package com.cydero.analytics.model;

import com.cydero.analytics.util.LogUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class PartialDateInfo {
  private final int year;
  private final int month;
  private final int day;

  private PartialDateInfo(int year, int month, int day) {
    this.year = year;
    this.month = month;
    this.day = day;
  }

  public static PartialDateInfo monthDay(int month, int day) {
    PartialDateInfo partialDateInfo = new PartialDateInfo(-1, month, day);
    if (!partialDateInfo.assertValid()) {
      LogUtils.log("Invalid date --%d-%d", month, day);
      return null;
    }
    return partialDateInfo;
  }

  public static PartialDateInfo yearMonth(int year, int month) {
    PartialDateInfo partialDateInfo = new PartialDateInfo(year, month, -1);
    if (!partialDateInfo.assertValid()) {
      LogUtils.log("Invalid date %d-%d", year, month);
      return null;
    }
    return partialDateInfo;
  }

  public static PartialDateInfo yearMonthDay(int year, int month, int day) {
    PartialDateInfo partialDateInfo = new PartialDateInfo(year, month, day);
    if (!partialDateInfo.assertValid()) {
      LogUtils.log("Invalid date %d-%d-%d", year, month, day);
      return null;
    }
    return partialDateInfo;
  }

  public static PartialDateInfo fromDate(Date date) {
    if (date == null) {
      return null;
    }

    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    calendar.setTime(date);

    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);
    // Calendar.MONTH counts from 0, so 1 is added to store months as 1 to 12.
    PartialDateInfo partialDateInfo = new PartialDateInfo(year, month + 1, day);
    if (!partialDateInfo.assertValid()) {
      LogUtils.log("Invalid date %s", date);
      return null;
    }
    return partialDateInfo;
  }

  public long age() {
    if (year == -1) {
      return -1L;
    }

    int y = year - 1900;
    // A missing month or day counts as the first, so a year-and-month date is measured from the
    // first day of that month.
    int m = (month == -1) ? 1 : month;
    int d = (day == -1) ? 1 : day;

    // Date.UTC takes the year as an offset from 1900 and a 0-based month, hence the two shifts.
    long bDate = Date.UTC(y, m - 1, d, 0, 0, 0);   // Calculate age from actual birth date
    long ageMS = System.currentTimeMillis() - bDate;   // MilliSeconds since birth date

    // Divides by 31,536,000,000 ms, which is one 365-day year, so leap days are ignored and the
    // result is truncated.
    return ageMS / (365 * 24 * 60 * 60 * 1000L);
  }

  private boolean assertValid() {
    LogUtils.log(toString());
    // With both month and day set, the year may be -1 or anything from 0 up. Day limits follow
    // each month, and February allows 29 whatever the year.
    if (month > 0 && day > 0) {
      if (year < -1) {
        return false;
      }
      if (month > 12) {
        return false;
      }
      switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
          return day <= 31;
        case 4:
        case 6:
        case 9:
        case 11:
          return day <= 30;
        case 2:
          return day <= 29;
        default:
          return false;
      }
    }
    // Otherwise only the year-and-month form passes: month 1 to 12, day -1 and a year of 0 or
    // more.
    return month > 0 && month <= 12 && day == -1 && year > -1;
  }

  @Override
  public String toString() {
    return "" +
        ((year > 0) ? "" + year : "-") +
        '-' +
        ((month >= 10) ? month : ((month > 0) ? "0" + month : "-")) +
        ((day >= 10) ? "-" + day : ((day > 0) ? "-0" + day : ""));
  }
}
