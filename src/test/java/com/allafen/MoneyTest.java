/*
 * Tests the money menus on MyPlanet. A withdrawal takes the money at once and leaves one pending
 * request text on the player record. A top-up goes through billing, and neither unpaid purchases
 * nor a paid one with a signature that fails change the money. A helper fills the account and
 * amount fields and presses the withdraw button. The last test calls Security.verifyPurchase
 * directly with a freshly generated RSA key pair.
 */
package com.allafen;

import static com.allafen.Game.click;
import static com.allafen.Game.logs;
import static com.allafen.Game.openMyPlanet;
import static com.allafen.Game.player;
import static com.allafen.Game.read;
import static com.allafen.Game.text;
import static com.allafen.Game.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;
import android.view.View;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {

    private static void withdraw(MyPlanet planet, String account, String amount) {
        type(planet, R.id.editTextEmail, account);
        type(planet, R.id.editTextMoneyWithdraw, amount);
        click(planet, "Вывести");
    }

    @Test
    public void aWithdrawalTakesTheMoneyAndLeavesARequest() {
        String me = player("+79004440001", 100, 0);
        MyPlanet planet = openMyPlanet();
        click(planet, "Вывод");
        // The request uses whichever bank the spinner has selected by default.
        String bank = ((Spinner) planet.findViewById(R.id.EditTextBank)).getSelectedItem().toString();
        withdraw(planet, "4000123412341234", "30");

        assertEquals(70L, read("users/" + me + "/money"));
        // The request reads bank / account / amount with the amount as a float, so 30 shows as
        // 30.0. The money, 100 − 30 = 70, comes back as a Long because it is whole.
        assertEquals(bank + " / 4000123412341234 / 30.0", read("users/" + me + "/withdraw"));
        assertEquals("70.0 rub.", text(planet, R.id.TextMoney));
        // A successful withdrawal also logs one ad, clears both fields, closes the menu and shows
        // a toast.
        assertEquals(1, logs("Ads").size());
        assertEquals("", text(planet, R.id.editTextEmail));
        assertEquals("", text(planet, R.id.editTextMoneyWithdraw));
        assertEquals(View.GONE, planet.findViewById(R.id.withdrawMenu).getVisibility());
        assertEquals("Ваша заявка успешно отправлена", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWithdrawalThatCannotBeMadeWritesNothing() {
        String me = player("+79004440002", 100, 0);
        MyPlanet planet = openMyPlanet();
        click(planet, "Вывод");
        // A blank account is refused like an empty one. 9.5 is below the minimum of 10, and 100.5
        // is more than the 100 held. None of these write anything.
        withdraw(planet, " ", "30");
        assertEquals("Введите счёт или email", ShadowToast.getTextOfLatestToast());
        withdraw(planet, "acc", "9.5");
        assertEquals("Нельзя выводить меньше 10 рублей", ShadowToast.getTextOfLatestToast());
        withdraw(planet, "acc", "100.5");
        assertEquals("У вас не хватает денег", ShadowToast.getTextOfLatestToast());
        assertEquals(100L, read("users/" + me + "/money"));
        assertEquals(null, read("users/" + me + "/withdraw"));

        // An empty amount withdraws the minimum 10 (100 → 90). While that request stays on the
        // record, a second one is refused and the first request text is kept.
        withdraw(planet, "acc", "");
        assertEquals(90L, read("users/" + me + "/money"));
        click(planet, "Вывод");
        withdraw(planet, "acc", "20");
        assertEquals("Ваша прошлая заявка обрабатывается, ждите", ShadowToast.getTextOfLatestToast());
        assertEquals(90L, read("users/" + me + "/money"));
        assertTrue(((String) read("users/" + me + "/withdraw")).endsWith(" / acc / 10.0"));
    }

    @Test
    public void eachDonateButtonStartsItsPurchaseWhichStaysUnpaid() {
        String me = player("+79004440003", 100, 0);
        MyPlanet planet = openMyPlanet();
        click(planet, "Пополнить");
        // Each button starts an inapp purchase of its own product id. None of them is paid, so all
        // four log unpaid and the money stays at 100.
        for (int id : new int[]{R.id.donate50, R.id.donate100, R.id.donate150, R.id.donate200}) {
            click(planet, id);
        }
        assertEquals(Arrays.asList("inapp 50rub: unpaid", "inapp 100_rub: unpaid", "inapp 150_rub: unpaid",
                "inapp 200_rub: unpaid"), logs("Billing"));
        assertEquals(100L, read("users/" + me + "/money"));
    }

    @Test
    public void aDeliveredPurchaseMustPassTheSignatureCheck() throws Exception {
        String me = player("+79004440004", 100, 0);
        MyPlanet planet = openMyPlanet();
        click(planet, "Пополнить");
        // The purchase queued for 50rub comes back paid, but its signature does not verify under
        // the app's key, so neither the record nor the shown money changes.
        BillingClient.queuePurchase(new Purchase("{\"productId\":\"50rub\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
        click(planet, R.id.donate50);
        assertEquals(Arrays.asList("inapp 50rub: paid"), logs("Billing"));
        assertEquals(100L, read("users/" + me + "/money"));
        assertEquals("100.0 rub.", text(planet, R.id.TextMoney));
    }

    @Test
    public void verifyPurchaseChecksTheRsaSignature() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String data = "{\"productId\":\"100_rub\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);

        // The real signature verifies, and changed signed text (100 → 200) does not. A key string
        // that can't be decoded into an X.509 RSA key throws IOException instead of returning
        // false.
        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        assertFalse(Security.verifyPurchase(publicKey, data.replace("100", "200"), signature));
        try {
            Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature);
            fail();
        } catch (IOException expected) {
        }
    }
}
