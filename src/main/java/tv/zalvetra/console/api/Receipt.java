/*
 * Holds one recorded purchase as values fixed at construction, built only inside this package, and
 * handed to a receipts listener inside a collection. Both Dates are stored and returned as given,
 * so code that changes one of them changes it here too.
 */
package tv.zalvetra.console.api;

import java.util.Date;

/**
 * A purchase as the store recorded it, for the signed-in gamer.
 */
public class Receipt {
    private final String identifier;
    /**
     * OuyaFacadeTest expects 99 here for a product priced 0.99.
     */
    private final int priceInCents;
    private final Date purchaseDate;
    /**
     * OuyaFacadeTest expects a purchase never cancelled to carry a Date at time 0 here, not null.
     */
    private final Date cancellationDate;
    private final String gamerUuid;
    private final String orderId;
    private final double price;
    private final String currencyCode;

    Receipt(String identifier, int priceInCents, Date purchaseDate, Date cancellationDate, String gamerUuid, String orderId,
            double price, String currencyCode) {
        this.identifier = identifier;
        this.priceInCents = priceInCents;
        this.purchaseDate = purchaseDate;
        this.cancellationDate = cancellationDate;
        this.gamerUuid = gamerUuid;
        this.orderId = orderId;
        this.price = price;
        this.currencyCode = currencyCode;
    }

    public String getIdentifier() {
        return identifier;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancellationDate() {
        return cancellationDate;
    }

    public String getGamerUuid() {
        return gamerUuid;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
