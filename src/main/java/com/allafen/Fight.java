/*
 * Resolves a rocket battle between the signed-in user and the opponent whose key comes in the
 * intent, then plays it out on screen and returns to MainActivity. onCreate reads both user
 * records and compares rocket counts to set exactly one of the win, lose and draw flags, which
 * every later callback reads. Unless the misfortune extra is set, managerGame writes the money,
 * rocket, shield and attacked changes in one batch before the display starts. timeUpdaterRunnable
 * counts the player's rockets down on the main Handler, runs the finish animations and schedules a
 * return to MainActivity ten seconds later. Any failed read or write goes back through
 * exitWithError.
 */
package com.allafen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Fight extends AppCompatActivity {

    ImageView enemy;
    TextView NameMyPlanet, NameEnemyPlanet, countRocket;
    ImageView myplanet;
    FirebaseAuth auth;
    FirebaseUser user;
    DatabaseReference myRef;
    String keyEnemy;
    /**
     * Stake moved between the two players' money; 0 when the intent has no "bet" extra.
     */
    private float bet;
    /**
     * MyRocket starts at the player's rocket count and the countdown decrements it. limitRocket is
     * the value below which the countdown stops: own minus enemy rockets on a win, otherwise 0.
     */
    private int Myidplayer, Enemyidplayer, MyRocket, limitRocket;
    private String Myname, Enemyname;
    /**
     * Set once both records are read and never changed afterwards; misfortune comes from the
     * intent and skips the database update.
     */
    private boolean win = false, lose = false, draw = false, misfortune;
    Animation animidle, animrespawnMy, animrespawnEnemy, animleftplanet, animdropname, animFinishImage;
    Animation dropplanet;
    ConstraintLayout layoutMyName, layoutEnemyName;
    TextView finishtext;
    ConstraintLayout finishImage;
    ImageView finishImg;
    Handler handler;
    /**
     * Full screen width in pixels; the winning planet slides a quarter of it.
     */
    float mScreenWidth;
    /**
     * exitactivity is cancelled in onDestroy, so the delayed return to MainActivity does not fire
     * once the activity is destroyed.
     */
    TimerExitActivity mTimerExitActivity;
    Timer exitactivity = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fight);

        myplanet = findViewById(R.id.myplanet);
        enemy = findViewById(R.id.enemy);
        auth = FirebaseAuth.getInstance();
        myRef = FirebaseDatabase.getInstance().getReference();
        user = auth.getCurrentUser();
        NameMyPlanet = findViewById(R.id.MyName);
        NameEnemyPlanet = findViewById(R.id.EnemyName);
        countRocket = findViewById(R.id.countRocket);
        finishImage = findViewById(R.id.FinishImage);
        finishImg = findViewById(R.id.finishImg);
        finishtext = findViewById(R.id.finishtext);
        layoutMyName = findViewById(R.id.MynameLayout);
        layoutEnemyName = findViewById(R.id.EnemynameLayout);
        misfortune = getIntent().getBooleanExtra("misfortune", false);

        //Размеры устройства
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;


        //Анимации на свое неподвижное положение
        animrespawnMy = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.respawnplanets);

        //Анимация увода планеты
        animleftplanet = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.leftplanet);

        //Анимация бездействия
        animidle = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.idleplanet);

        //Анимация проваливания планеты проигравшего
        dropplanet = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.dropplanet);

        //Анимация проваливания ника проигравшего игрока
        animdropname = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.namedrop);

        //Анимация на свое неподвижное положение
        animrespawnEnemy = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.respawnenemy);

        //Анимация появления картинки WIN/LOSE
        animFinishImage = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.animfinishfight);

        // Hides the loser's name panel when its drop animation ends; on a draw neither flag is
        // set, so nothing is hidden.
        animdropname.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (win) layoutEnemyName.setVisibility(View.INVISIBLE);
                else if (lose) layoutMyName.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        // Same rule for the planet image: whichever side lost becomes invisible after dropplanet
        // ends.
        dropplanet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (win) enemy.setVisibility(View.INVISIBLE);
                else if (lose) myplanet.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        keyEnemy = getIntent().getStringExtra("keyenemy");
        bet = getIntent().getFloatExtra("bet", 0);

        //Информация о игроке
        myRef.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Myidplayer = Utils.IdAvatar(Fight.this, String.valueOf(dataSnapshot.child("idplanet").getValue()));
                Myname = String.valueOf(dataSnapshot.child("name").getValue());
                // The value goes through String.valueOf before parsing, so a missing countrocket
                // becomes the text "null" and Integer.valueOf throws instead of onCancelled being
                // called.
                int rocketcountMy = Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue()));
                MyRocket = rocketcountMy;

                //Информация об оппоненте
                myRef.child("users").child(keyEnemy).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Enemyidplayer = Utils.IdAvatar(Fight.this, String.valueOf(dataSnapshot.child("idplanet").getValue()));
                        Enemyname = String.valueOf(dataSnapshot.child("name").getValue());
                        int rocketcountEnemy = Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue()));
                        myplanet.setImageResource(Myidplayer);
                        enemy.setImageResource(Enemyidplayer);
                        NameMyPlanet.setText(Myname);
                        NameEnemyPlanet.setText(Enemyname);
                        countRocket.setText(String.valueOf(rocketcountMy));
                        // Both planets play their entry animations while the outcome below is
                        // being settled.
                        myplanet.setAnimation(animrespawnMy);
                        enemy.setAnimation(animrespawnEnemy);

                        // Example: 10 own rockets against 6 gives win with limitRocket 4, so the
                        // countdown stops at 4 remaining. 6 against 10 gives lose, and the count
                        // runs down to 0, as it does for a tie.
                        if (rocketcountMy > rocketcountEnemy) {
                            win = true;
                            limitRocket = rocketcountMy - rocketcountEnemy;
                        } else if (rocketcountMy < rocketcountEnemy) {
                            lose = true;
                            limitRocket = 0;
                        } else {
                            draw = true;
                            limitRocket = 0;
                        }
                        // With misfortune set, the animation plays from the outcome already
                        // decided, but nothing is written to the database.
                        if (!misfortune) {
                            managerGame();
                        } else {
                            handler = new Handler();
                            handler.postDelayed(timeUpdaterRunnable, 100);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        exitWithError();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                exitWithError();
            }
        });

    }

    /**
     * Re-reads both rocket counts so the writes use current values, while the outcome stays the
     * one decided in onCreate. All changes go into one updateChildren map, so they are sent as a
     * single multi-path update. The countdown starts only after that update succeeds.
     */
    void managerGame() {

        myRef.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int rocketcountMy = Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue()));

                myRef.child("users").child(keyEnemy).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        int rocketcountEnemy = Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue()));

                        Map<String, Object> childUpdates = new HashMap<>();

                        if (win) {
                            long mSystemTime = Calendar.getInstance().getTimeInMillis();
                            // ServerValue.increment applies the change on the server, so the money
                            // values are never read and rewritten here. Example: with bet 50 the
                            // player gains 50 and the opponent loses 50.
                            childUpdates.put("/users/" + user.getUid() + "/money/", ServerValue.increment(bet));
                            childUpdates.put("/users/" + keyEnemy + "/money/", ServerValue.increment(-bet));
                            childUpdates.put("/users/" + keyEnemy + "/shield/", true);
                            // Shield expiry is the device clock plus 14400000 ms, which is 4 × 60
                            // × 60 × 1000.
                            childUpdates.put("/users/" + keyEnemy + "/shieldTime/", mSystemTime + 14400000); //4h
                            // The winner loses as many rockets as the opponent had: 10 against 6
                            // leaves 4, which matches limitRocket. The loser is set to 0.
                            childUpdates.put("/users/" + user.getUid() + "/countrocket/", ServerValue.increment(-rocketcountEnemy));
                            childUpdates.put("/users/" + keyEnemy + "/countrocket/", 0);
                        } else if (lose) {
                            childUpdates.put("/users/" + user.getUid() + "/money/", ServerValue.increment(-bet));
                            childUpdates.put("/users/" + keyEnemy + "/money/", ServerValue.increment(bet));
                            childUpdates.put("/users/" + user.getUid() + "/countrocket/", 0);
                            // Mirror of the win case: the player is zeroed and the opponent loses
                            // as many rockets as the player had. The loss moves money but sets no
                            // shield.
                            childUpdates.put("/users/" + keyEnemy + "/countrocket/", ServerValue.increment(-rocketcountMy));
                        } else {
                            // A tie zeroes both sides and moves no money.
                            childUpdates.put("/users/" + user.getUid() + "/countrocket/", 0);
                            childUpdates.put("/users/" + keyEnemy + "/countrocket/", 0);
                        }

                        // Cleared for every outcome, including a draw.
                        childUpdates.put("/users/" + keyEnemy + "/attacked/", false);

                        //обновляется информация о деньгах
                        myRef.updateChildren(childUpdates)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            handler = new Handler();
                                            handler.postDelayed(timeUpdaterRunnable, 100);
                                        } else {
                                            exitWithError();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        exitWithError();
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                exitWithError();
            }
        });

    }

    /**
     * Shared failure path for every read and write: it shows a toast, opens MainActivity and
     * closes this screen.
     */
    private void exitWithError() {
        Toast.makeText(this, "Ошибка, попробуйте позже", Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Self-rescheduling countdown on the main thread, driven by handler. Each pass shows MyRocket
     * and decrements it until it falls below limitRocket. It then plays the outcome animations
     * once and schedules the exit.
     */
    private Runnable timeUpdaterRunnable = new Runnable() {
        public void run() {
            // Ends the chain once the activity is finishing, so no views are touched after that.
            if (isFinishing()) return;
            if (MyRocket < limitRocket) {
                if (win) {
                    finishtext.setText("WIN");
                    enemy.clearAnimation();
                    // The winning planet slides right together with its name. The loser's name and
                    // planet drop, and the finish image appears when the slide ends.
                    TranslateCenter(myplanet, layoutMyName, mScreenWidth);
                    layoutEnemyName.setAnimation(animdropname);
                    finishtext.setTextColor(ContextCompat.getColor(Fight.this, android.R.color.holo_green_light));
                    finishImg.setImageResource(R.drawable.finishfightwin);
                    enemy.setAnimation(dropplanet);

                } else if (lose) {
                    finishtext.setText("LOSE");
                    myplanet.clearAnimation();
                    // The negated width makes the enemy planet slide left instead.
                    TranslateCenter(enemy, layoutEnemyName, -mScreenWidth);
                    finishImg.setImageResource(R.drawable.finishfightlose);
                    layoutMyName.setAnimation(animdropname);
                    finishtext.setTextColor(ContextCompat.getColor(Fight.this, android.R.color.holo_red_light));
                    myplanet.setAnimation(dropplanet);

                } else {
                    finishtext.setText("DRAW");
                    finishImage.setVisibility(View.VISIBLE);
                    finishImg.setImageResource(R.drawable.finishfightlose);
                    finishtext.setTextColor(ContextCompat.getColor(Fight.this, android.R.color.holo_red_light));
                    finishImage.setAnimation(animFinishImage);
                }

                mTimerExitActivity = new TimerExitActivity();
                // The TimerTask runs 10 seconds later on the Timer's background thread;
                // TimerExitActivity posts the screen switch back to the UI thread.
                exitactivity.schedule(mTimerExitActivity, 10000);
                //stop time
                handler.removeCallbacks(timeUpdaterRunnable);
            } else {
                countRocket.setText(String.valueOf(MyRocket));
                MyRocket--;
                // Pacing slows near the end: 10 ms per step above 200, 20 ms up to 200, 80 ms up
                // to 50 and 150 ms for the last 10.
                if (MyRocket <= 10) {
                    handler.postDelayed(this, 150);
                } else if (MyRocket <= 50) {
                    handler.postDelayed(this, 80);
                } else if (MyRocket <= 200) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.postDelayed(this, 10);
                }
            }
        }
    };

    /**
     * Animates translationX of the planet and its name panel together, from the planet's current
     * offset to width / 4, accelerating over 1500 ms. On a 1080 px screen the target is 270, or
     * -270 when the negated width is passed. The finish banner becomes visible only when this
     * animation ends.
     */
    private void TranslateCenter(final ImageView planet, final ConstraintLayout LayoutName, float width) {
        ValueAnimator animator = ValueAnimator.ofFloat(planet.getTranslationX(), width / 4);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float values = (float) valueAnimator.getAnimatedValue();
                planet.setTranslationX(values);
                LayoutName.setTranslationX(values);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishImage.setVisibility(View.VISIBLE);
                finishImage.setAnimation(animFinishImage);
            }
        });

        animator.setInterpolator(new AccelerateInterpolator(1.5f));
        animator.setDuration(1500);
        animator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exitactivity.cancel();
        // handler stays null if the reads never completed, hence the check.
        if (handler != null) handler.removeCallbacks(timeUpdaterRunnable);
    }

    /**
     * Runs on the Timer's thread, so the switch to MainActivity is posted through runOnUiThread.
     */
    class TimerExitActivity extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(Fight.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }
}
