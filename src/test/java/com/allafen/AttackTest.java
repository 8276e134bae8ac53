/*
 * Tests attacks through MyPlanet and Fight against other players' records, which are written
 * straight into the database. One helper opens MyPlanet, types a bet into the attack menu and
 * presses the attack button. Another writes an enemy and starts a Fight with chosen rocket counts,
 * then lets ten seconds of looper time pass. The tests check which opponent is picked, what each
 * outcome writes, that a refused attack writes nothing, and that a misfortune fight only shows its
 * result.
 */
package com.allafen;

import static com.allafen.Game.click;
import static com.allafen.Game.db;
import static com.allafen.Game.idle;
import static com.allafen.Game.logs;
import static com.allafen.Game.next;
import static com.allafen.Game.openMyPlanet;
import static com.allafen.Game.player;
import static com.allafen.Game.read;
import static com.allafen.Game.record;
import static com.allafen.Game.text;
import static com.allafen.Game.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AttackTest {
    private static final long HOUR = 3600 * 1000;

    /**
     * Each test starts from an empty users node, so players from other tests can't be picked as
     * opponents.
     */
    @Before
    public void noPlayers() {
        db("users").setValue(null);
    }

    /**
     * A null shield or shieldTime leaves that field out of the stored record, which is why the
     * later expected records lack shieldTime.
     */
    private static void enemy(String key, long money, long rockets, Object shield, Object shieldTime) {
        db("users/" + key).setValue(record("name", key, "money", money, "countrocket", rockets, "idplanet", "planet2",
                "shield", shield, "shieldTime", shieldTime, "attacked", false));
    }

    private static MyPlanet attack(String bet) {
        MyPlanet planet = openMyPlanet();
        click(planet, "Атака");
        type(planet, R.id.editTextMoneyAttack, bet);
        click(planet, "Атаковать");
        return planet;
    }

    @Test
    public void theAttackChoosesTheFirstPlayerByMoneyWithoutAShield() {
        String me = player("+79003330001", 100, 50);
        long now = System.currentTimeMillis();
        // Only "expired" fits. poor holds less than the 30 bet, and shielded is covered for
        // another hour. An elapsed shieldTime counts as no shield even though shield is true. open
        // comes after expired in money order.
        enemy("poor", 10, 5, false, null);
        enemy("shielded", 40, 5, true, now + HOUR);
        enemy("expired", 60, 5, true, now - HOUR);
        enemy("open", 80, 5, false, null);

        MyPlanet planet = attack("30");

        Intent intent = shadowOf(planet).getNextStartedActivity();
        assertEquals(Fight.class.getName(), intent.getComponent().getClassName());
        assertEquals("expired", intent.getStringExtra("keyenemy"));
        assertEquals(30f, intent.getFloatExtra("bet", 0), 0f);
        assertFalse(intent.getBooleanExtra("misfortune", true));
        Map<?, ?> users = (Map<?, ?>) read("users");
        // The chosen enemy gets shield off, attacked on and enemy set to my uid. Its shieldTime
        // stays as it was.
        assertEquals(record("name", "expired", "money", 60L, "countrocket", 5L, "idplanet", "planet2", "shield", false,
                "shieldTime", now - HOUR, "attacked", true, "enemy", me), users.get("expired"));
        // Attacking turns my own shield off, and players who were not chosen stay untouched.
        assertEquals(false, ((Map<?, ?>) users.get(me)).get("shield"));
        assertEquals(true, ((Map<?, ?>) users.get("shielded")).get("shield"));
        assertEquals(false, ((Map<?, ?>) users.get("open")).get("attacked"));
        // Each attack that starts a Fight logs one ad request.
        assertEquals(1, logs("Ads").size());
    }

    @Test
    public void anAttackThatCannotBeMadeWritesNothing() {
        enemy("rich", 1000, 5, false, null);
        String me = player("+79003330002", 100, 50);
        // Each row holds a bet, my money, my rockets and the expected toast. The last row fails
        // only because no player holds the 2000 that the bet needs.
        String[][] cases = {{"0.5", "100", "50", "Нельзя ставить меньше 10 рублей"},
                {"30", "100", "9", "У вас мало ракет, нельзя идти с таким количеством"},
                {"30", "20", "50", "У вас не хватает денег"},
                {"2000", "5000", "50", "Нет подходящих соперников, попробуйте уменьшить ставку"}};
        for (String[] c : cases) {
            db("users/" + me + "/money").setValue(Float.valueOf(c[1]));
            db("users/" + me + "/countrocket").setValue(Integer.valueOf(c[2]));
            // Money and rockets are reset for each row, and the whole users node must be the same
            // after the attack as this snapshot.
            Object before = read("users");
            MyPlanet planet = attack(c[0]);
            assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(planet).getNextStartedActivity());
            assertEquals(before, read("users"));
        }
        assertTrue(logs("Ads").isEmpty());

        // An empty bet is taken as 10, so rich now qualifies with 10 money. My money and rockets
        // are still 5000 and 50 from the last row.
        db("users/rich/money").setValue(10);
        Intent intent = shadowOf(attack("")).getNextStartedActivity();
        assertEquals("rich", intent.getStringExtra("keyenemy"));
        assertEquals(10f, intent.getFloatExtra("bet", 0), 0f);
    }

    /**
     * The enemy has 80 money and is already marked attacked, and the bet is 30. MainActivity only
     * serves as the Intent's context. The result and the writes are expected once the looper has
     * idled and ten seconds of looper time have passed.
     */
    private static Fight fight(String me, long myRockets, long enemyRockets, boolean misfortune) {
        db("users/" + me + "/countrocket").setValue(myRockets);
        enemy("enemy", 80, enemyRockets, false, null);
        db("users/enemy/attacked").setValue(true);
        Intent intent = new Intent(Robolectric.setupActivity(MainActivity.class), Fight.class)
                .putExtra("keyenemy", "enemy").putExtra("bet", 30f).putExtra("misfortune", misfortune);
        Fight fight = Robolectric.buildActivity(Fight.class, intent).setup().get();
        idle();
        shadowOf(fight.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return fight;
    }

    private static String result(Fight fight) {
        return text(fight, R.id.finishtext);
    }

    @Test
    public void aWonFightTakesTheBetAndShieldsTheEnemyThenReturns() throws Exception {
        String me = player("+79003330003", 100, 50);
        long before = System.currentTimeMillis();
        Fight fight = fight(me, 50, 20, false);

        assertEquals(130L, read("users/" + me + "/money"));
        assertEquals(30L, read("users/" + me + "/countrocket"));
        Map<?, ?> enemy = (Map<?, ?>) read("users/enemy");
        assertEquals(50L, enemy.get("money"));
        assertEquals(0L, enemy.get("countrocket"));
        assertEquals(true, enemy.get("shield"));
        assertEquals(false, enemy.get("attacked"));
        long shieldTime = (Long) enemy.get("shieldTime");
        assertTrue(shieldTime >= before + 4 * HOUR && shieldTime <= System.currentTimeMillis() + 4 * HOUR);
        assertEquals("30", text(fight, R.id.countRocket));
        assertEquals("WIN", result(fight));

        assertNull(shadowOf(fight).getNextStartedActivity());
        // The return to MainActivity follows wall-clock time, not looper time. The ten looper
        // seconds in fight() did not trigger it, so the test sleeps for real before idling.
        Thread.sleep(10500);
        idle();
        next(fight, MainActivity.class);
    }

    @Test
    public void lostAndDrawnFightsWriteWhatTheCodeGives() {
        String me = player("+79003330004", 100, 20);
        // his rockets (mine are 20), the result, then my money, his money and his rockets after it
        Object[][] cases = {{50L, "LOSE", 70L, 110L, 30L}, {20L, "DRAW", 70L, 80L, 0L}};
        for (Object[] c : cases) {
            assertEquals(c[1], result(fight(me, 20, (Long) c[0], false)));
            assertEquals(c[2], read("users/" + me + "/money"));
            assertEquals(0L, read("users/" + me + "/countrocket"));
            assertEquals(record("name", "enemy", "money", c[3], "countrocket", c[4], "idplanet", "planet2",
                    "shield", false, "attacked", false), read("users/enemy"));
        }
    }

    @Test
    public void aMisfortuneShowsTheResultAndWritesNothing() {
        // Misfortune is how MyPlanet starts a fight for the player being attacked. The result
        // still follows the rockets (20 against 50 loses), but no field changes and the enemy
        // stays attacked.
        String me = player("+79003330005", 100, 20);
        Fight fight = fight(me, 20, 50, true);
        assertEquals("LOSE", result(fight));
        assertEquals(100L, read("users/" + me + "/money"));
        assertEquals(20L, read("users/" + me + "/countrocket"));
        assertEquals(record("name", "enemy", "money", 80L, "countrocket", 50L, "idplanet", "planet2",
                "shield", false, "attacked", true), read("users/enemy"));
    }
}
