/*
 * Checks OuyaFacade end to end against MiCommplatform's static account, catalogue and answer
 * codes, which setUp resets and refills before each test: account uid 7 and four products whose
 * type strings differ in case, one being "gift". Each test queues requests with listeners that all
 * append to one shared list, then idles the main looper and asserts on that list by position, so
 * the order requests are queued in is the order answers are expected in.
 */
package tv.zalvetra.console.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OuyaFacadeTest {
    /**
     * Indexes count answers across all of a test's requests; JUnit makes a fresh test instance per
     * test, so the list starts empty each time.
     */
    private final List<Object> answers = new ArrayList<Object>();
    private Activity activity;
    private OuyaFacade facade;

    @Before
    public void setUp() throws Exception {
        // Clears statics an earlier test may have left, such as a pay code of 0 or a set
        // errorAnswer, which would change this test's answers.
        MiCommplatform.reset();
        MiCommplatform.account = new MiAccountInfo(7, "Ada");
        addProduct("sword", "Entitlement", "1.99");
        addProduct("coins", "CONSUMABLE", "0.99");
        addProduct("pass", "subscription", "4.50");
        // A type that matches no Product.Type, used to check the UNKNOWN fallback.
        addProduct("hat", "gift", "2");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle developerInfo = new Bundle();
        developerInfo.putString("tv.zalvetra.xiaomi_app_id", "id-1");
        developerInfo.putString("tv.zalvetra.xiaomi_app_key", "key-1");
        facade = new OuyaFacade();
        facade.init(activity, developerInfo);
    }

    /**
     * Appends to the static catalogue, so a product added inside a test lasts only until the next
     * setUp resets it.
     */
    private static void addProduct(String id, String type, String price) throws Exception {
        MiCommplatform.catalogue.put(new JSONObject().put("productCode", id).put("type", type).put("name", id)
                .put("description", "a " + id).put("currencyCode", "USD").put("price", price));
    }

    /** Records each answer: the value, "failure <code> <message>" or "cancel". */
    private <T> OuyaResponseListener<T> listener() {
        return new OuyaResponseListener<T>() {
            public void onSuccess(T result) {
                answers.add(result);
            }

            public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
                answers.add("failure " + errorCode + " " + errorMessage);
            }

            public void onCancel() {
                answers.add("cancel");
            }
        };
    }

    /**
     * Returns the same answers list, not a copy, so indexes from earlier idles stay valid and
     * later answers follow them.
     */
    private List<Object> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void initHandsTheAppIdAndKeyToTheStoreAsAnOfflineApp() {
        MiAppInfo appInfo = MiCommplatform.getInstance().getAppInfo();
        assertEquals("id-1", appInfo.getAppId());
        assertEquals("key-1", appInfo.getAppKey());
        assertEquals(MiGameType.offline, appInfo.getAppType());
    }

    @Test
    public void signInIsReusedByLaterRequests() {
        facade.requestGamerUuid(activity, listener());
        idle();
        MiCommplatform.loginCode = -102;
        facade.requestGamerUuid(activity, listener());
        assertEquals(Arrays.asList("7", "7"), idle());
    }

    @Test
    public void failedSignInsAnswerTheRequestAndTheQueueGoesOn() {
        for (int code : new int[] {-12, -103, 5}) {
            MiCommplatform.loginCode = code;
            facade.requestGamerUuid(activity, listener());
            idle();
        }
        MiCommplatform.loginCode = 0;
        facade.requestGamerUuid(activity, listener());
        assertEquals(Arrays.asList("cancel", "failure -103 Unable to login to Mi account", "failure 5 Unknown error", "7"), idle());
    }

    @Test
    public void gamerInfoIsTheSignedInAccount() {
        facade.requestGamerInfo(activity, listener());
        // The account's long uid 7 is expected as the string "7".
        GamerInfo gamer = (GamerInfo) idle().get(0);
        assertEquals("7", gamer.getUuid());
        assertEquals("Ada", gamer.getUsername());
    }

    @Test
    public void gamerUuidIsTheSignedInUid() {
        facade.requestGamerUuid(activity, listener());
        assertEquals(Arrays.asList("7"), idle());
    }

    @Test
    public void productListHasTheAskedProductsWithTypesAndPrices() throws Exception {
        // gem is in the catalogue but not asked for, so it must be left out: four products are
        // expected, not five.
        addProduct("gem", "consumable", "3");
        List<Purchasable> wanted = Arrays.asList(new Purchasable("sword", null), new Purchasable("coins", null),
                new Purchasable("pass", null), new Purchasable("hat", null));
        facade.requestProductList(activity, wanted, listener());
        List<Product> products = (List<Product>) idle().get(0);
        assertEquals(4, products.size());
        assertEquals(Product.Type.ENTITLEMENT, products.get(0).getType());
        assertEquals(1.99, products.get(0).getLocalPrice(), 0);
        assertEquals(Product.Type.CONSUMABLE, products.get(1).getType());
        assertEquals(Product.Type.SUBSCRIPTION, products.get(2).getType());
        assertEquals(Product.Type.UNKNOWN, products.get(3).getType());
    }

    @Test
    public void productListFailsOnAPriceThatIsNoNumberOrAnAnswerWithoutProducts() throws Exception {
        addProduct("cape", "consumable", "free");
        facade.requestProductList(activity, Arrays.asList(new Purchasable("cape", null)), listener());
        assertTrue(((String) idle().get(0)).startsWith("failure 3002"));
        MiCommplatform.errorAnswer = new JSONObject().put("message", "busy");
        facade.requestProductList(activity, Arrays.asList(new Purchasable("sword", null)), listener());
        facade.requestGamerUuid(activity, listener());
        assertEquals(Arrays.asList("failure 3002 General Error", "7"), idle().subList(1, 3));
    }

    @Test
    public void paidPurchaseGivesItsOrderAndProduct() {
        // 0 makes MiCommplatform record the purchase and answer paid; it holds for the rest of
        // this test, until the next setUp resets it.
        MiCommplatform.setPayCode(0);
        facade.requestPurchase(activity, new Purchasable("sword", "order-1"), listener());
        PurchaseResult result = (PurchaseResult) idle().get(0);
        assertEquals(0, result.getResultCode());
        assertEquals("order-1", result.getOrderId());
        assertEquals("sword", result.getProductId());
    }

    @Test
    public void unpaidPurchaseFailsAndACancelledOneCancels() {
        facade.requestPurchase(activity, new Purchasable("sword", "order-1"), listener());
        idle();
        MiCommplatform.setPayCode(-18004);
        facade.requestPurchase(activity, new Purchasable("sword", "order-2"), listener());
        assertEquals(Arrays.asList("failure " + MiCommplatform.UNPAID + " An error occurred", "cancel"), idle());
    }

    @Test
    public void receiptsListWhatWasBought() {
        facade.requestReceipts(activity, listener());
        MiCommplatform.setPayCode(0);
        facade.requestPurchase(activity, new Purchasable("coins", "order-1"), listener());
        facade.requestReceipts(activity, listener());
        assertEquals(0, ((Collection<Receipt>) idle().get(0)).size());
        Receipt receipt = ((Collection<Receipt>) answers.get(2)).iterator().next();
        assertEquals("coins", receipt.getIdentifier());
        assertEquals("order-1", receipt.getOrderId());
        assertEquals("7", receipt.getGamerUuid());
        assertEquals(99, receipt.getPriceInCents());
        assertEquals(0, receipt.getCancellationDate().getTime());
    }

    @Test
    public void receiptsFailOnAPurchaseWithoutOrderIdOrAnAnswerWithoutPurchases() throws Exception {
        MiCommplatform.setPayCode(0);
        facade.requestPurchase(activity, new Purchasable("coins", null), listener());
        facade.requestReceipts(activity, listener());
        assertTrue(((String) idle().get(1)).startsWith("failure 3002"));
        MiCommplatform.errorAnswer = new JSONObject().put("message", "busy");
        facade.requestReceipts(activity, listener());
        facade.requestGamerUuid(activity, listener());
        assertEquals(Arrays.asList("failure 3002 General error", "7"), idle().subList(2, 4));
    }

    @Test
    public void queueRunsRequestsInOrderAndHoldsThemWhenStopped() {
        facade.requestGamerInfo(activity, listener());
        facade.requestGamerUuid(activity, listener());
        idle();
        assertTrue(answers.get(0) instanceof GamerInfo);
        assertEquals("7", answers.get(1));

        facade.processRequests(false);
        assertFalse(facade.isProcessingRequests());
        facade.requestGamerUuid(activity, listener());
        assertEquals(2, idle().size());
        facade.processRequests(true);
        assertTrue(facade.isProcessingRequests());
        assertEquals(3, idle().size());
    }
}
