/*
 * Tests phone sign-in on Registration. Sending a code shows the code and timer layouts and logs an
 * SMS whose last six characters are the code. That code signs in and opens MainActivity, while bad
 * phones, empty codes and wrong codes do nothing. The resend countdown follows the real clock, so
 * the tests sleep for real before idling. The refresh button resends only to the phone the first
 * code went to.
 */
package com.allafen;

import static com.allafen.Game.click;
import static com.allafen.Game.idle;
import static com.allafen.Game.lastSmsCode;
import static com.allafen.Game.logs;
import static com.allafen.Game.sendCode;
import static com.allafen.Game.signIn;
import static com.allafen.Game.text;
import static com.allafen.Game.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void signInWithTheSmsCodeOpensMainActivity() throws Exception {
        Registration registration = sendCode("+79001110001");
        assertEquals(View.VISIBLE, registration.findViewById(R.id.ConstraintLayoutCode).getVisibility());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.ConstraintLayoutTime).getVisibility());
        Thread.sleep(300);
        idle();
        // The countdown starts at 60 and shows less after another 1.2 s of real time.
        assertEquals("60", text(registration, R.id.timerefresh));
        Thread.sleep(1200);
        idle();
        assertTrue(Integer.parseInt(text(registration, R.id.timerefresh)) < 60);

        type(registration, R.id.CodeField, lastSmsCode());
        click(registration, R.id.buttonLogin);

        assertEquals(MainActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals("+79001110001", user.getPhoneNumber());
        // Signing in again with the same phone gives the same uid, and another phone gives a
        // different one.
        assertEquals(user.getUid(), signIn("+79001110001"));
        assertNotEquals(user.getUid(), signIn("+79001110009"));
    }

    @Test
    public void aPhoneThatIsNotValidOrHasNoPlusGetsNoCode() {
        // A phone without the leading plus, one with letters and an empty one all get the format
        // toast, and no SMS is logged.
        for (String phone : new String[]{"79001110002", "+7 abc", ""}) {
            sendCode(phone);
            assertEquals(phone, "Введите номер телефона в формате +79001234567", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(logs("SMS").isEmpty());
    }

    @Test
    public void anEmptyOrWrongCodeDoesNotSignIn() {
        Registration registration = sendCode("+79001110003");
        click(registration, R.id.buttonLogin);
        assertEquals("Введите код из СМС", ShadowToast.getTextOfLatestToast());

        String code = lastSmsCode();
        // Any six digits other than the sent code count as wrong, and the ternary makes sure the
        // typed code differs.
        type(registration, R.id.CodeField, code.equals("000000") ? "111111" : "000000");
        click(registration, R.id.buttonLogin);
        assertEquals("Неверный код", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registration).getNextStartedActivity());
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // A user may still be signed in from before, so the check only rules out this phone.
        assertTrue(user == null || !user.getPhoneNumber().equals("+79001110003"));
    }

    @Test
    public void theRefreshButtonSendsANewCodeAfterTheCountdownAndTimeout() throws Exception {
        Registration registration = sendCode("+79001110004");
        View refresh = registration.findViewById(R.id.refreshbutton);
        // Polls for up to 140 × 500 ms = 70 s of real time until the refresh button appears and
        // the timer text is hidden.
        for (int i = 0; i < 140 && refresh.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(500);
            idle();
        }
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, registration.findViewById(R.id.timerefresh).getVisibility());

        // Looper time moves 60 s further, so anything scheduled on the looper for that span has
        // run before resending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        type(registration, R.id.PhoneField, "+79001110005");
        click(registration, R.id.refreshbutton);
        // A changed phone is refused with a toast and nothing is sent, so the log still holds only
        // the first SMS.
        assertEquals("Номер изменён, отправьте код заново", ShadowToast.getTextOfLatestToast());
        assertEquals(1, logs("SMS").size());

        type(registration, R.id.PhoneField, "+79001110004");
        click(registration, R.id.refreshbutton);
        // Back on the first phone a second SMS goes out and the button hides again. The new code,
        // taken from the latest SMS, signs in.
        assertEquals(2, logs("SMS").size());
        assertEquals(View.GONE, refresh.getVisibility());

        type(registration, R.id.CodeField, lastSmsCode());
        click(registration, R.id.buttonLogin);
        assertEquals("+79001110004", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals(MainActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
    }
}
