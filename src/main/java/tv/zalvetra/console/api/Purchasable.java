package tv.zalvetra.console.api;

/**
 * A product to list or buy, with the game's own order id for a purchase.
 */
public class Purchasable {
    final String productId;
    private final String orderId;

    /**
     * orderId may be null when only listing products; a purchase passes it on to its result and
     * receipt.
     */
    public Purchasable(String productId, String orderId) {
        this.productId = productId;
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }
}
