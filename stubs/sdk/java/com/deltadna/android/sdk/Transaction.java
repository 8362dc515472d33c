// Stand-in for the DeltaDNA SDK's Transaction: an event with its type and the products received and spent.
package com.deltadna.android.sdk;

public class Transaction extends Event
{
    public final String transactionType;
    public final Product productsReceived;
    public final Product productsSpent;

    public Transaction(String name, String type, Product received, Product spent)
    {
        super(name);
        transactionType = type;
        productsReceived = received;
        productsSpent = spent;
    }

    @Override
    public String toString()
    {
        return name + " " + transactionType + " received " + productsReceived + " spent " + productsSpent + " " + params;
    }
}
