// Stand-in for Play Billing's ProductDetails: a product the store knows, with its one-time price
// (in-app) or its subscription offers and their pricing phases. Made by BillingClient.Store.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProductDetails
{
    /**
     * Only id, type and offers are held; the real class also gives name, title and description.
     */
    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, OneTimePurchaseOfferDetails oneTime, List<SubscriptionOfferDetails> offers)
    {
        this.productId = productId;
        this.productType = productType;
        this.oneTimePurchaseOfferDetails = oneTime;
        this.subscriptionOfferDetails = offers;
    }

    public String getProductId()
    {
        return productId;
    }

    public String getProductType()
    {
        return productType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
    {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails()
    {
        return subscriptionOfferDetails == null ? null : Collections.unmodifiableList(subscriptionOfferDetails);
    }

    public static final class OneTimePurchaseOfferDetails
    {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
        {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }

        public long getPriceAmountMicros()
        {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode()
        {
            return priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails
    {
        /**
         * The real offer also gives base plan id, offer id and offer tags; this one has only token
         * and phases.
         */
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, List<PricingPhase> phases)
        {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(phases);
        }

        public String getOfferToken()
        {
            return offerToken;
        }

        public PricingPhases getPricingPhases()
        {
            return pricingPhases;
        }
    }

    public static final class PricingPhases
    {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> phases)
        {
            this.pricingPhaseList = new ArrayList<PricingPhase>(phases);
        }

        public List<PricingPhase> getPricingPhaseList()
        {
            return Collections.unmodifiableList(pricingPhaseList);
        }
    }

    public static final class PricingPhase
    {
        /**
         * The real phase also gives billing period, cycle count and recurrence mode.
         */
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        /** Test-side: one phase of a subscription offer, for BillingClient.Store.addSubscriptionOffer. */
        public PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode)
        {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice()
        {
            return formattedPrice;
        }

        public long getPriceAmountMicros()
        {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode()
        {
            return priceCurrencyCode;
        }
    }
}
