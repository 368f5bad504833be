/*
 * Holds a purchase answer: the store's result code plus order and product ids; OuyaFacadeTest
 * expects a paid purchase to give code 0 and the game's own order id.
 */
package tv.zalvetra.console.api;

/**
 * A purchase the store took, with the store's result code.
 */
public class PurchaseResult {
    private final int resultCode;
    private final String orderId;
    private final String productId;

    PurchaseResult(int resultCode, String orderId, String productId) {
        this.resultCode = resultCode;
        this.orderId = orderId;
        this.productId = productId;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }
}
