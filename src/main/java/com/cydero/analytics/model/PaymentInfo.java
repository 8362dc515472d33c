/*
 * Fields are boxed, so an unset one stays null and can be told apart from false or 0. Every setter
 * stores its argument as given and returns the same object, so calls chain: new
 * PaymentInfo().amountUS(499).success(true). Getters return exactly what was stored.
 */
package com.cydero.analytics.model;

/**
 * A payment to track. Built with the fluent setters; a value never set reads as null.
 */
public class PaymentInfo {
  private Boolean success;
  private String error;
  /**
   * Integer rather than int, because 0 is a real amount while null means it was never given.
   */
  private Integer amountLocal;
  private Integer amountUSCents;
  private String localCurrencyType;
  private String specialId;
  private String special;
  private String sku;
  private String gameSku;
  private String paymentId;

  /**
   * A later call overwrites an earlier one, and no setter checks its argument.
   */
  public PaymentInfo success(boolean success) {
    this.success = success;
    return this;
  }

  /**
   * A null argument is stored too, which clears an earlier error.
   */
  public PaymentInfo error(String error) {
    this.error = error;
    return this;
  }

  /**
   * Amount in the local currency's smallest unit.
   */
  public PaymentInfo amountLocal(int amountLocal) {
    // For example, 4.99 in a currency with two decimals is passed as 499.
    this.amountLocal = amountLocal;
    return this;
  }

  /**
   * Amount in US cents.
   */
  public PaymentInfo amountUS(int amountUSCents) {
    // The short setter name writes the field that getAmountUSCents reads; $4.99 is passed as 499.
    this.amountUSCents = amountUSCents;
    return this;
  }

  public PaymentInfo localCurrencyType(String localCurrencyType) {
    this.localCurrencyType = localCurrencyType;
    return this;
  }

  /**
   * Store-specific data and its identifier, e.g. a purchase receipt and its signature.
   */
  public PaymentInfo special(String specialId, String special) {
    // Both fields are set in one call, so a null for either one replaces its earlier value.
    this.specialId = specialId;
    this.special = special;
    return this;
  }

  /**
   * storeSku writes the field that getSku reads; gameSku is a separate field.
   */
  public PaymentInfo storeSku(String sku) {
    this.sku = sku;
    return this;
  }

  public PaymentInfo gameSku(String gameSku) {
    this.gameSku = gameSku;
    return this;
  }

  public PaymentInfo paymentId(String paymentId) {
    this.paymentId = paymentId;
    return this;
  }

  public Boolean getSuccess() {
    return success;
  }

  public String getError() {
    return error;
  }

  public Integer getAmountLocal() {
    return amountLocal;
  }

  public Integer getAmountUSCents() {
    return amountUSCents;
  }

  public String getLocalCurrencyType() {
    return localCurrencyType;
  }

  public String getSpecialId() {
    return specialId;
  }

  public String getSpecial() {
    return special;
  }

  /**
   * The store's sku.
   */
  public String getSku() {
    return sku;
  }

  public String getGameSku() {
    return gameSku;
  }

  public String getPaymentId() {
    return paymentId;
  }

  @Override
  public String toString() {
    return "PaymentInfo{" +
        "success=" + success +
        ", error='" + error + '\'' +
        ", amountLocal=" + amountLocal +
        ", amountUSCents=" + amountUSCents +
        ", localCurrencyType='" + localCurrencyType + '\'' +
        ", specialId='" + specialId + '\'' +
        ", special='" + special + '\'' +
        ", sku='" + sku + '\'' +
        ", gameSku='" + gameSku + '\'' +
        ", paymentId='" + paymentId + '\'' +
        '}';
  }
}
