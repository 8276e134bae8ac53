/*
 * Tests what MainActivity and MyPlanet show and do for one signed-in player. A first start writes
 * a default record, and MyPlanet shows a stored record. The shield countdown runs from shieldTime
 * and clears the shield once that time has passed. Swipe, back key and back button each lead to
 * MainActivity. The three menus block each other. Setting attacked while MyPlanet is open starts a
 * Fight.
 */
package com.allafen;

import static com.allafen.Game.click;
import static com.allafen.Game.db;
import static com.allafen.Game.idle;
import static com.allafen.Game.next;
import static com.allafen.Game.openMyPlanet;
import static com.allafen.Game.player;
import static com.allafen.Game.read;
import static com.allafen.Game.signIn;
import static com.allafen.Game.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyPlanetTest {

    @Test
    public void aNewPlayerGetsARecordAndHisPlanetOpensMyPlanet() {
        // Only signing in, with no record written, makes MainActivity's single read find nothing
        // and write the default record.
        String uid = signIn("+79002220001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        Map<?, ?> record = (Map<?, ?>) read("users/" + uid);
        assertEquals("+79002220001", record.get("name"));
        // Zeros come back from the database as Long 0.
        assertEquals(0L, record.get("countrocket"));
        assertEquals(0L, record.get("money"));
        assertEquals(true, record.get("online"));
        assertEquals(false, record.get("shield"));
        assertEquals(false, record.get("attacked"));
        // idplanet is random between planet1 and planet2, so the image is looked up by the stored
        // name. A nonzero id proves the drawable exists.
        int planetImage = Utils.IdAvatar(main, (String) record.get("idplanet"));
        assertNotEquals(0, planetImage);
        assertEquals(planetImage, shadowOf(((ImageView) main.findViewById(R.id.planet)).getDrawable()).getCreatedFromResId());

        click(main, R.id.planet);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPlanet.class.getName(), intent.getComponent().getClassName());
        // Defaults of -1 prove each extra was actually put and not just defaulted.
        assertEquals(0f, intent.getFloatExtra("money", -1f), 0f);
        assertEquals(0, intent.getIntExtra("countrockets", -1));
        assertEquals("+79002220001", intent.getStringExtra("name"));
        assertEquals(record.get("idplanet"), intent.getStringExtra("idplanet"));
    }

    @Test
    public void myPlanetShowsTheRecordOfAnExistingPlayer() {
        String uid = signIn("+79002220002");
        // Name Вася, 7 rockets, 12.5 money and planet2. The money is shown with " rub." and is
        // still 12.5, a Double, in the database afterwards.
        db("users/" + uid).setValue(new Information("Вася", 7, 12.5f, "planet2", true, false, false));
        MyPlanet planet = openMyPlanet();

        assertEquals("Вася", text(planet, R.id.NameText));
        assertEquals("12.5 rub.", text(planet, R.id.TextMoney));
        assertEquals("7", text(planet, R.id.TextCountRockets));
        assertEquals(R.drawable.planet2, shadowOf(((ImageView) planet.findViewById(R.id.myplanet)).getDrawable()).getCreatedFromResId());
        assertEquals(12.5, read("users/" + uid + "/money"));
        assertEquals(View.GONE, planet.findViewById(R.id.shieldUI).getVisibility());
    }

    @Test
    public void theShieldCountsDownUntilItsTimeAndThenDrops() throws Exception {
        String uid = player("+79002220003", 10, 10);
        db("users/" + uid + "/shield").setValue(true);
        // Three hours ahead, the first text is 02:59:59 or 03:00:00 depending on the moment, so
        // the regex allows hour 02 or 03.
        db("users/" + uid + "/shieldTime").setValue(System.currentTimeMillis() + 3 * 3600 * 1000);
        MyPlanet planet = openMyPlanet();
        assertEquals(View.VISIBLE, planet.findViewById(R.id.shieldUI).getVisibility());
        String shown = text(planet, R.id.TimeShield);
        assertTrue(shown, shown.matches("0[23]:[0-5]\\d:[0-5]\\d"));
        // The countdown follows the real clock, so the test sleeps for real as well as advancing
        // looper time before it expects a new text.
        Thread.sleep(1100);
        shadowOf(planet.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotEquals(shown, text(planet, R.id.TimeShield));
        planet.finish();

        // A shieldTime one second in the past hides the shield on the next open and writes shield
        // false.
        db("users/" + uid + "/shieldTime").setValue(System.currentTimeMillis() - 1000);
        planet = openMyPlanet();
        assertEquals(View.GONE, planet.findViewById(R.id.shieldUI).getVisibility());
        assertEquals(false, read("users/" + uid + "/shield"));
    }

    @Test
    public void aSwipeUpTheBackKeyAndTheBackButtonReturnToMainActivity() {
        player("+79002220004", 10, 10);
        MyPlanet planet = openMyPlanet();
        View sky = planet.findViewById(R.id.sky);
        float height = planet.getResources().getDisplayMetrics().heightPixels;
        long now = SystemClock.uptimeMillis();
        sky.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, height - 10, 0));
        sky.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, height - 20, 0));
        assertNull(shadowOf(planet).getNextStartedActivity());
        // A 10-pixel move does nothing. A move up to 20 pixels above five sixths of the height,
        // which is a sixth of the height plus 10 from the touch-down, returns to MainActivity.
        sky.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, height * 5 / 6 - 20, 0));
        next(planet, MainActivity.class);

        planet = openMyPlanet();
        planet.onBackPressed();
        next(planet, MainActivity.class);

        planet = openMyPlanet();
        click(planet, "Назад");
        next(planet, MainActivity.class);
    }

    @Test
    public void anOpenMenuBlocksTheOthersAndTheBackKeyClosesIt() {
        player("+79002220005", 10, 10);
        MyPlanet planet = openMyPlanet();
        // Each pair is the menu that is open and the menu whose button is pressed while it is
        // open. The second menu must stay hidden and no screen is left. The back key then closes
        // the open menu and stays on MyPlanet.
        int[][] menus = {{R.id.withdrawMenu, R.id.AttackMenu}, {R.id.AttackMenu, R.id.AddMoneyMenu}, {R.id.AddMoneyMenu, R.id.withdrawMenu}};
        String[] open = {"Вывод", "Атака", "Пополнить"};
        for (int i = 0; i < menus.length; i++) {
            click(planet, open[i]);
            assertEquals(View.VISIBLE, planet.findViewById(menus[i][0]).getVisibility());
            click(planet, open[(i + 1) % 3]);
            click(planet, "Назад");
            assertEquals(View.GONE, planet.findViewById(menus[i][1]).getVisibility());
            assertNull(shadowOf(planet).getNextStartedActivity());

            planet.onBackPressed();
            assertEquals(View.GONE, planet.findViewById(menus[i][0]).getVisibility());
            assertNull(shadowOf(planet).getNextStartedActivity());
        }
    }

    @Test
    public void beingAttackedOpensTheFightAsAMisfortune() throws Exception {
        String uid = player("+79002220006", 10, 10);
        MyPlanet planet = openMyPlanet();
        assertEquals(View.GONE, planet.findViewById(R.id.attackedInfo).getVisibility());

        // enemy is written before attacked, so the uid is already stored when the flag turns on
        // and MyPlanet reacts.
        db("users/" + uid + "/enemy").setValue("attacker");
        db("users/" + uid + "/attacked").setValue(true);
        idle();
        assertEquals(View.VISIBLE, planet.findViewById(R.id.attackedInfo).getVisibility());
        // The Fight starts only after real time passes, so the test sleeps 600 ms before idling.
        Thread.sleep(600);
        idle();
        Intent intent = shadowOf(planet).getNextStartedActivity();
        assertEquals(Fight.class.getName(), intent.getComponent().getClassName());
        assertEquals("attacker", intent.getStringExtra("keyenemy"));
        assertTrue(intent.getBooleanExtra("misfortune", false));
    }
}
