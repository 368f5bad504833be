/*
 * Holds one catalogue entry, fixed once built; the package-private constructor means games only
 * read products that this package builds for a product-list answer.
 */
package tv.zalvetra.console.api;

/**
 * A product of the store's catalogue.
 */
public class Product {
    /**
     * UNKNOWN is the fallback for a store type matching none of the others: OuyaFacadeTest expects
     * "gift" to give UNKNOWN while "Entitlement", "CONSUMABLE" and "subscription" map whatever
     * their case.
     */
    public enum Type {
        UNKNOWN, CONSUMABLE, ENTITLEMENT, SUBSCRIPTION
    }

    private final String identifier;
    private final String name;
    /**
     * The price is kept both as an int number of cents and as a double; OuyaFacadeTest expects a
     * catalogue price of "1.99" to read back as localPrice 1.99.
     */
    private final int priceInCents;
    private final double localPrice;
    private final String currencyCode;
    private final double originalPrice;
    private final double percentOff;
    private final String description;
    private final String developerName;
    private final Type type;

    Product(String identifier, String name, int priceInCents, double localPrice, String currencyCode, double originalPrice,
            double percentOff, String description, String developerName, Type type) {
        this.identifier = identifier;
        this.name = name;
        this.priceInCents = priceInCents;
        this.localPrice = localPrice;
        this.currencyCode = currencyCode;
        this.originalPrice = originalPrice;
        this.percentOff = percentOff;
        this.description = description;
        this.developerName = developerName;
        this.type = type;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public double getLocalPrice() {
        return localPrice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public double getOriginalPrice() {
        return originalPrice;
    }

    public double getPercentOff() {
        return percentOff;
    }

    public String getDescription() {
        return description;
    }

    public String getDeveloperName() {
        return developerName;
    }

    public Type getType() {
        return type;
    }
}
