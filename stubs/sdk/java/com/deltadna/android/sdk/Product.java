// Stand-in for the DeltaDNA SDK's Product: items and a real currency amount in the currency's minor units.
package com.deltadna.android.sdk;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class Product
{
    public final List<Item> items = new ArrayList<>();
    public String realCurrencyType;
    public Integer realCurrencyAmount;

    public Product addItem(String name, String type, int amount)
    {
        items.add(new Item(name, type, amount));
        return this;
    }

    public Product setRealCurrency(String type, int amount)
    {
        realCurrencyType = type;
        realCurrencyAmount = amount;
        return this;
    }

    /** The amount in the currency's minor units, e.g. 4.99 USD is 499. */
    public static int convertCurrency(DDNA sdk, String code, float value)
    {
        try {
            int digits = Math.max(0, Currency.getInstance(code).getDefaultFractionDigits());
            return new BigDecimal(Float.toString(value)).movePointRight(digits).setScale(0, RoundingMode.HALF_UP).intValue();
        } catch (IllegalArgumentException e) {
            Log.w(DDNA.TAG, "convertCurrency: unknown currency " + code);
            return 0;
        }
    }

    @Override
    public String toString()
    {
        return "{items " + items + ", realCurrency " + realCurrencyType + " " + realCurrencyAmount + "}";
    }

    public static class Item
    {
        public final String name;
        public final String type;
        public final int amount;

        Item(String name, String type, int amount)
        {
            this.name = name;
            this.type = type;
            this.amount = amount;
        }

        @Override
        public String toString()
        {
            return name + " " + type + " x" + amount;
        }
    }
}
