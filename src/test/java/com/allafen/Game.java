/*
 * Helpers that drive Robolectric activities and reach the database directly. Each step that queues
 * work on the main looper is followed by idle, so database callbacks and click handlers have run
 * before a helper returns. Sign-in goes through Registration with the code taken from the SMS log,
 * and openMyPlanet goes from MainActivity to MyPlanet the way a tap does.
 */
package com.allafen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the game as a player does: through its screens, and through the stand-ins' own API for other players. */
final class Game {

    static void idle() {
        // Runs every task that is due now on the main looper. Delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    static Object read(String path) {
        // The one-element array lets the anonymous listener hand the value out.
        final Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The value is there only if the callback ran during idle. Otherwise read returns null,
        // the same as for an empty node.
        idle();
        return value[0];
    }

    static Map<String, Object> record(Object... keysAndValues) {
        Map<String, Object> record = new HashMap<>();
        // Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException at the
        // last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            record.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return record;
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String lastSmsCode() {
        List<String> sms = logs("SMS");
        String last = sms.get(sms.size() - 1);
        // The code is the last six characters of the newest SMS log message. With no SMS logged,
        // get(-1) throws.
        return last.substring(last.length() - 6);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks the shown button with this text. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // When no view matches, get(0) throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    static Registration sendCode(String phone) {
        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        type(registration, R.id.PhoneField, phone);
        click(registration, R.id.buttonLogin);
        return registration;
    }

    /** Signs in by phone with the code that the SMS brought; returns the uid. */
    static String signIn(String phone) {
        Registration registration = sendCode(phone);
        type(registration, R.id.CodeField, lastSmsCode());
        click(registration, R.id.buttonLogin);
        // The second press on login has to start MainActivity, and after it the current user holds
        // the uid.
        assertEquals(MainActivity.class.getName(), shadowOf(registration).getNextStartedActivity().getComponent().getClassName());
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Signs in and gives the player a record; returns the uid. */
    static String player(String phone, float money, int rockets) {
        String uid = signIn(phone);
        // Information takes rockets before money, the reverse of this method's parameters. The
        // record also gets planet1 and the same three flags that MainActivity gives a new player.
        db("users/" + uid).setValue(new Information(phone, rockets, money, "planet1", true, false, false));
        return uid;
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next started intent, checks its target, and runs that activity through setup
        // with the intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** The app's start with a signed-in player, and a tap on the planet. */
    static MyPlanet openMyPlanet() {
        // Idling lets MainActivity's single read arrive. Until it does, the planet has no click
        // listener.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(main, R.id.planet);
        return next(main, MyPlanet.class);
    }
}
