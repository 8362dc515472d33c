/*
 * Grows by chained and(...) calls, keeping insertion order. For example, withTransactions("gems",
 * 5, 20).and("gold", 2) holds two items, gems first.
 */
package com.cydero.analytics.model;

import com.cydero.analytics.Tracker;

import java.util.ArrayList;

/**
 * The items of a game transaction, in the order added; and(...) adds one and returns this list.
 */
public class Transactions extends ArrayList<Tracker.Transaction> {

  public Transactions and(String itemName, int quantity) {
    add(new Tracker.Transaction(itemName, quantity));
    return this;
  }

  /**
   * Also records a balance; the collector test's events carry it as gems_balance next to gems.
   */
  public Transactions and(String itemName, int quantity, int balance) {
    add(new Tracker.Transaction(itemName, quantity, balance));
    return this;
  }
}
