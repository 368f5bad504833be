/*
 * Runs a game's whole flow against MiCommplatform's static account and catalogue: sign-in details,
 * a product list, a purchase and the receipts, each answered by a listener that prints. It fills
 * the store's data, initialises OuyaFacade with an app id and key, queues five requests and then
 * idles the main looper so they can answer. It asserts nothing, so it passes whatever the answers
 * are; the printed lines are its result.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.console.api.GamerInfo;
import tv.zalvetra.console.api.OuyaFacade;
import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.api.Product;
import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.api.PurchaseResult;
import tv.zalvetra.console.api.Receipt;

/**
 * A game's use of the library, run by Robolectric: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Labels each answer with what: a success goes through format, a failure prints code and
     * message but not optionalData, a cancel prints a fixed line.
     */
    static <T> OuyaResponseListener<T> print(String what, Function<T, String> format) {
        return new OuyaResponseListener<T>() {
            public void onSuccess(T result) {
                System.out.println(what + ": " + format.apply(result));
            }

            public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
                System.out.println(what + " failed: " + errorCode + " " + errorMessage);
            }

            public void onCancel() {
                System.out.println(what + " cancelled");
            }
        };
    }

    @Test
    public void play() throws Exception {
        // The store's side, played by the stand-in.
        MiCommplatform.account = new MiAccountInfo(4242, "Ada");
        // The type is upper case here and lower case on the next line; OuyaFacadeTest expects both
        // to map to a Product.Type whatever the case.
        MiCommplatform.catalogue.put(new JSONObject("{productCode:'sword', type:'ENTITLEMENT', name:'Sword', description:'Sharp', currencyCode:'USD', price:'1.99'}"));
        MiCommplatform.catalogue.put(new JSONObject("{productCode:'coins', type:'consumable', name:'100 coins', description:'Gold', currencyCode:'USD', price:'0.99'}"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle developerInfo = new Bundle();
        developerInfo.putString("tv.zalvetra.xiaomi_app_id", "my-app-id");
        developerInfo.putString("tv.zalvetra.xiaomi_app_key", "my-app-key");
        OuyaFacade facade = new OuyaFacade();
        // Must precede the requests, since it creates the queue they are added to.
        facade.init(activity, developerInfo);

        facade.requestGamerInfo(activity, print("gamer", (GamerInfo g) -> g.getUsername() + " (" + g.getUuid() + ")"));
        facade.requestGamerUuid(activity, print("uuid", (String uuid) -> uuid));
        // Null order ids are accepted for a list; OuyaFacadeTest shows a purchase with one makes
        // later receipts fail.
        List<Purchasable> wanted = Arrays.asList(new Purchasable("sword", null), new Purchasable("coins", null));
        facade.requestProductList(activity, wanted, print("products", (List<Product> products) -> {
            StringBuilder s = new StringBuilder();
            for (Product p : products) {
                s.append("\n  ").append(p.getIdentifier()).append(' ').append(p.getType()).append(' ').append(p.getName())
                        .append(": ").append(p.getLocalPrice()).append(' ').append(p.getCurrencyCode());
            }
            return s.toString();
        }));
        // The stand-in answers unpaid, so this purchase is refused.
        facade.requestPurchase(activity, new Purchasable("sword", "order-1"),
                print("purchase", (PurchaseResult r) -> r.getProductId() + " " + r.getOrderId()));
        // The purchase before it is refused and so not recorded; OuyaFacadeTest expects an empty
        // collection when nothing was bought.
        facade.requestReceipts(activity, print("receipts", (Collection<Receipt> receipts) -> receipts.size() + " receipt(s)"));

        // Lets what the queue posted to the main looper run before the test ends; OuyaFacadeTest
        // idles the same way before reading answers.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
