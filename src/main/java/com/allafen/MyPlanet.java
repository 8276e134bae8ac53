/*
 * Shows the player's own planet screen. It fills money, rocket count, name and avatar from the
 * launching intent, then watches the user's Firebase record for an incoming attack and for an
 * active shield. The withdraw, attack and add-money menus share the `block` flag, so only one is
 * open at a time and the swipe gesture is ignored while one is up. An attack reads the user's
 * money and rockets, scans other users ordered by money from the bet upward, and writes the attack
 * flags in one multi-path update before opening Fight. Purchases go through a BillingClient whose
 * connection flag gates every request; a verified purchase raises the stored money and then has
 * its token consumed.
 */
package com.allafen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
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

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PurchasesUpdatedListener because the BillingClient built in onCreate registers this
 * activity as its listener, so purchase results arrive at onPurchasesUpdated.
 */
public class MyPlanet extends AppCompatActivity implements PurchasesUpdatedListener {
    FirebaseAuth auth;
    ConstraintLayout withdrawMenu, attackMenu, AddMoneyMenu, shieldUI;
    TextView NameText,TextMoney,countRocketText,timeshield,AttackedInfo;
    float mScreenHeight;
    ImageView myplanet,sky;
    FirebaseUser user;
    DatabaseReference myRef;
    /**
     * True while one of the three menus is visible. The show methods return early when it is set.
     * onBackPressed clears it when it hides a menu, and a successful withdrawal clears it as well.
     */
    private boolean block = false;
    /**
     * Kept so onDestroy can detach the same listener from the "attacked" node; without it the
     * listener would keep firing after the screen is gone.
     */
    ValueEventListener eventListenerAttacked;
    AttackedTimer mAttackedtimer;
    Animation animrespawnAttacked,rotate_myplanet;
    String enemy,name;
    /**
     * One Timer for the activity. Each attack notification schedules a fresh AttackedTimer on it,
     * and that task runs on the Timer's own thread, not the UI thread.
     */
    Timer attackedtimer = new Timer();

    Handler handler;
    /**
     * The stored shieldTime in milliseconds. It is compared with
     * Calendar.getInstance().getTimeInMillis(), so it is on the same epoch scale.
     * timeUpdaterRunnable reads it on every tick.
     */
    private long _timeShield;


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flags are set before setContentView so the layout is measured without the
        // status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.myplanet);
        createAnimation();

        myplanet = findViewById(R.id.myplanet);
        NameText = findViewById(R.id.NameText);
        TextMoney = findViewById(R.id.TextMoney);

        countRocketText = findViewById(R.id.TextCountRockets);
        withdrawMenu = findViewById(R.id.withdrawMenu);
        attackMenu = findViewById(R.id.AttackMenu);
        auth = FirebaseAuth.getInstance();
        myRef = FirebaseDatabase.getInstance().getReference();
        AddMoneyMenu = findViewById(R.id.AddMoneyMenu);
        // Every database path below uses user.getUid(), so this screen assumes a user is already
        // signed in when it starts.
        user = auth.getCurrentUser();
        shieldUI = findViewById(R.id.shieldUI);
        timeshield = findViewById(R.id.TimeShield);
        AttackedInfo = findViewById(R.id.attackedInfo);


        animrespawnAttacked = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.respawnplanets);

        // This listener stays attached until onDestroy and fires once on attach and again on every
        // change. A missing node gives String.valueOf(null) = "null", and Boolean.valueOf("null")
        // is false, so absent data counts as not attacked.
        eventListenerAttacked = myRef.child("users").child(user.getUid()).child("attacked").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean attacked = Boolean.valueOf(String.valueOf(dataSnapshot.getValue()));

                if (attacked) {
                    AttackedInfo.setAnimation(animrespawnAttacked);
                    AttackedInfo.setVisibility(View.VISIBLE);

                    // The enemy key is read once, and the timer is scheduled only inside this
                    // callback. That way `enemy` is already set when AttackedTimer builds the
                    // Fight intent.
                    myRef.child("users").child(user.getUid()).child("enemy").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            enemy = String.valueOf(dataSnapshot.getValue());

                            mAttackedtimer = new AttackedTimer();
                            // Runs the task 300 ms later on the Timer thread. The task itself
                            // switches to the UI thread before it starts an activity.
                            attackedtimer.schedule(mAttackedtimer, 300);


                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // A one-shot read of the whole user record, used to decide whether the shield panel and
        // its countdown are shown.
        myRef.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                boolean _shield= Boolean.valueOf(String.valueOf(dataSnapshot.child("shield").getValue()));
                long _nowTime = Calendar.getInstance().getTimeInMillis();

                if (_shield) {
                    // Assumes shieldTime is present whenever shield is true. A missing value turns
                    // into the string "null", and Long.valueOf throws on it.
                    _timeShield = Long.valueOf(String.valueOf(dataSnapshot.child("shieldTime").getValue()));

                    // An expired shield clears the stored flag and hides the panel. The statements
                    // after this block still run, though, so the ticker starts and the panel is
                    // shown again. The first tick then hides it once decodeHours reports "end".
                    if (_timeShield < _nowTime) {
                        myRef.child("users").child(user.getUid()).child("shield").setValue(false);
                        shieldUI.setVisibility(View.GONE);
                    }

                    // The Handler is created here on the main thread, so the ticker updates views
                    // on the UI thread. It exists only when a shield was found, which is why
                    // onDestroy null-checks it.
                    handler = new Handler();
                    handler.postDelayed(timeUpdaterRunnable, 0);

                    shieldUI.setVisibility(View.VISIBLE);
                }
                else {
                    shieldUI.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // The empty runnable only opens the billing connection early, so later requests find
        // mIsServiceConnected already true and run at once.
        mBillingClient = BillingClient.newBuilder(MyPlanet.this).setListener(this).build();
        startServiceConnection(new Runnable() {
            @Override
            public void run() {

            }
        });

        // Defaults to 0 when the extra is missing. "%.1f" uses the device locale, so 12.34f shows
        // as "12.3 rub." or "12,3 rub." in comma-decimal locales.
        float money = getIntent().getFloatExtra("money",0f);
        String mymoney = String.format(Locale.getDefault(),"%.1f",money)+" rub.";
        TextMoney.setText(mymoney);


        int countrockets = getIntent().getIntExtra("countrockets",0);
        String strcountrockets = countrockets+"";
        countRocketText.setText(strcountrockets);
        name = getIntent().getStringExtra("name");

        String idplanet = getIntent().getStringExtra("idplanet");
        NameText.setText(name);
        myplanet.setImageResource(Utils.IdAvatar(this,idplanet));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // The screen height in pixels is the base for the swipe threshold; one sixth of it is the
        // drag distance needed.
        mScreenHeight = displayMetrics.heightPixels;

        sky = findViewById(R.id.sky);
        // An upward drag on the sky opens MainActivity. The three fields live in the listener, so
        // each gesture resets them on ACTION_DOWN.
        sky.setOnTouchListener(new View.OnTouchListener() {
            float dY;
            float startdY;
            boolean go = false;

            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!block) {
                            // startdY holds the view's Y minus the finger's raw Y at touch-down.
                            // While the view stays put, dY - startdY equals how far the finger has
                            // moved up in raw pixels.
                            startdY = view.getY() - event.getRawY();
                            go = false;
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (!block) {
                            dY = view.getY() - event.getRawY();
                            // Gestures where either offset is positive are ignored and never
                            // trigger navigation.
                            if ((dY > 0) || (startdY > 0)) {

                            }
                            else {
                                // The check is upward travel over a sixth of the screen. On a 1920
                                // px screen a 321 px drag triggers and a 320 px one does not. `go`
                                // makes sure one gesture navigates only once.
                                if (((dY - startdY) > (mScreenHeight/6)) && !go){
                                    goToNextActivity();
                                    go = true;
                                }
                            }
                        }
                        break;

                    default:
                        // ACTION_UP and every other action return false, so those events are not
                        // consumed.
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP reuses a MainActivity already on top instead of stacking a new one.
     * The transition is overridden right after the start call, and finish removes this screen from
     * the back stack.
     */
    void goToNextActivity() {
        Intent returnIntent = new Intent(this, MainActivity.class);
        returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(returnIntent, 1);
        overridePendingTransition(R.anim.top_in2, R.anim.top_out2);
        finish();
    }

    void createAnimation() {
        rotate_myplanet = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.rotate_myplanet);

    }

    /**
     * Back closes the first visible menu in the order withdraw, attack, add money, and releases
     * `block`. Only when no menu is open does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (withdrawMenu.getVisibility() == View.VISIBLE)
        {
            withdrawMenu.setVisibility(View.GONE);
            block = false;
        }
        else {
            if (attackMenu.getVisibility() == View.VISIBLE)
            {
                attackMenu.setVisibility(View.GONE);
                block = false;
            }
            else {
                if (AddMoneyMenu.getVisibility() == View.VISIBLE)
                {
                    AddMoneyMenu.setVisibility(View.GONE);
                    block = false;
                }
                else {
                    goToNextActivity();
                }
            }
        }
    }

    public void showWithdrwaMenu(View v) {
        if (block) return;
        withdrawMenu.setVisibility(View.VISIBLE);
        block = true;
    }

    public void showAttackMenu(View v) {
        if (block) return;
        attackMenu.setVisibility(View.VISIBLE);
        block = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the attack listener so an attack notification cannot start Fight from a
        // destroyed activity.
        myRef.child("users").child(user.getUid()).child("attacked").removeEventListener(eventListenerAttacked);
        // Stops the once-per-second shield ticker; otherwise it would keep reposting itself after
        // destroy.
        if(handler!=null) handler.removeCallbacks(timeUpdaterRunnable);

    }

    /**
     * Sends the attacked player into Fight as the defender, with bet 0 and misfortune true.
     * startActivity and finish run on the UI thread through runOnUiThread because the Timer calls
     * run on its own thread.
     */
    class AttackedTimer extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MyPlanet.this, Fight.class);
                    intent.putExtra("keyenemy", enemy);
                    intent.putExtra("bet", 0);
                    intent.putExtra("misfortune", true);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * All four paths go into one updateChildren call, so they are written together. The call
     * removes both players' shields, marks the target attacked and stores this user's uid as its
     * enemy. That enemy value is what the target's own "attacked" listener reads to open its Fight
     * screen.
     */
    private void attackEnemy(DataSnapshot postSnapshot, float bet) {
            Map<String, Object> _mapChildUpdates = new HashMap<>();
            _mapChildUpdates.put("/users/" + postSnapshot.getKey() + "/shield/", false);
            _mapChildUpdates.put("/users/" + postSnapshot.getKey() + "/attacked/", true);
            _mapChildUpdates.put("/users/" + postSnapshot.getKey() + "/enemy/", user.getUid());
            _mapChildUpdates.put("/users/" + user.getUid() + "/shield/", false);

            Utils.ShowInterstetitialAd(this);

            myRef.updateChildren(_mapChildUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Fight opens only after the write succeeds, so the opponent's record already
                    // carries the attack when the fight begins.
                    if (task.isSuccessful()) {
                        Intent intent = new Intent(MyPlanet.this, Fight.class);
                        intent.putExtra("keyenemy", postSnapshot.getKey());
                        intent.putExtra("bet", bet);
                        intent.putExtra("misfortune", false);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        Toast.makeText(MyPlanet.this,"Ошшбка",Toast.LENGTH_LONG).show();
                    }
                }
            }) ;

    }

    /**
     * Works out the bet. An empty field means 10; text that does not parse becomes 0 and is
     * rejected by the 10 minimum. For example, "abc" gives 0 and a toast, and "25" gives 25. The
     * flag is a one-element array because the nested listener must change it.
     */
    public void Attack(View v) {
        final boolean[] _enemyFound  = {false};

        float bet;
        EditText editTextMoneyAttack = findViewById(R.id.editTextMoneyAttack);
        if (editTextMoneyAttack.getText().toString().length() == 0) {
            bet = 10;
        }
        else try {
            bet = Float.valueOf(editTextMoneyAttack.getText().toString());
        } catch (NumberFormatException e) {
            bet = 0;
        }

        if (bet < 10f) Toast.makeText(this, "Нельзя ставить меньше 10 рублей",Toast.LENGTH_LONG).show();
        else {
            final float finalBet = bet;

            myRef.child("users").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Assumes money and countrocket are both stored. A missing value becomes
                    // "null" and the parse throws.
                    float _mymoney = Float.valueOf(String.valueOf(dataSnapshot.child("money").getValue()));
                    int countrockets = Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue()));
                    // At least 10 rockets are needed before any opponent search starts.
                    if (countrockets < 10) {
                        Toast.makeText(MyPlanet.this,"У вас мало ракет, нельзя идти с таким количеством",Toast.LENGTH_LONG).show();
                    } else {
                        if (_mymoney >= finalBet) {
                            // orderByChild("money").startAt(bet) returns users whose money is at
                            // least the bet, in ascending order. The loop therefore picks the
                            // poorest eligible opponent first.
                            myRef.child("users").orderByChild("money").startAt(finalBet).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                                        // Skips this user's own record, which also has money at or
                                        // above the bet.
                                        if (postSnapshot.getKey().compareTo(user.getUid()) == 0) {
                                            continue;
                                        }

                                        // An opponent with no shield, or a missing shield value,
                                        // is attacked straight away, and the break limits each tap
                                        // to one attack.
                                        boolean _shield = Boolean.valueOf(String.valueOf(postSnapshot.child("shield").getValue()));
                                        if (!_shield) {
                                            attackEnemy(postSnapshot, finalBet);
                                            _enemyFound[0] = true;
                                            break;
                                        }
                                        else {
                                            long _shieldTime = Long.valueOf(String.valueOf(postSnapshot.child("shieldTime").getValue()));
                                            // A shielded opponent is still a target once
                                            // decodeHours reports "end" for its shieldTime,
                                            // meaning the shield has run out.
                                            String _decodehours =Utils.decodeHours(_shieldTime);

                                            if (_decodehours.compareTo("end") == 0) {
                                                attackEnemy(postSnapshot, finalBet);
                                                myRef.child("users").child(postSnapshot.getKey()).child("shield").setValue(false);
                                                _enemyFound[0] = true;
                                                break;
                                            }
                                        }
                                    }

                                    // Reached when every returned user was this user or still
                                    // shielded, or when no user had enough money.
                                    if (!_enemyFound[0])
                                    Toast.makeText(MyPlanet.this, "Нет подходящих соперников, попробуйте уменьшить ставку", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                }
                            });


                        } else {
                            Toast.makeText(MyPlanet.this, "У вас не хватает денег", Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }

    }

    /**
     * A withdrawal needs a non-empty account or email. The amount is 10 when the field is empty, 0
     * when it does not parse, and must be at least 10.
     */
    public void withdrawmoney(View v) {
        final EditText editTextEmail = findViewById(R.id.editTextEmail);
        final String emailorcount = editTextEmail.getText().toString().trim();
        if (emailorcount.length() == 0) {
            Toast.makeText(this,"Введите счёт или email",Toast.LENGTH_LONG).show();
        }
        else {
            final EditText editTextMoneyWithdraw = findViewById(R.id.editTextMoneyWithdraw);

            float editmoney;
            if (editTextMoneyWithdraw.getText().toString().length() == 0) {
                editmoney = 10;
            }
            else try {
                editmoney = Float.valueOf(editTextMoneyWithdraw.getText().toString());
            } catch (NumberFormatException e) {
                editmoney = 0;
            }

            if (editmoney < 10) Toast.makeText(this, "Нельзя выводить меньше 10 рублей",Toast.LENGTH_LONG).show();
            else {
                final float finaleditmoney = editmoney;
                myRef.child("users").child(user.getUid()).child("withdraw").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        // Any value in "withdraw" means an earlier request is still pending, so
                        // each user can have only one outstanding request.
                        if (dataSnapshot.getValue() == null){
                            Spinner editTextBank = findViewById(R.id.EditTextBank);
                            final String whichbank = editTextBank.getSelectedItem().toString();

                            myRef.child("users").child(user.getUid()).child("money").addListenerForSingleValueEvent(new ValueEventListener() {

                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    final float mymoney = Float.valueOf(String.valueOf(dataSnapshot.getValue()));
                                    if (mymoney >=finaleditmoney) {
                                        Utils.ShowInterstetitialAd(MyPlanet.this);

                                        Map<String, Object> _mapChildUpdates = new HashMap<>();
                                        // ServerValue.increment subtracts on the server, so the
                                        // stored balance drops by exactly the amount even if it
                                        // changed after the read. The balance check and the
                                        // displayed total still use the value read here.
                                        _mapChildUpdates.put("/users/" + user.getUid() + "/money/", ServerValue.increment(-finaleditmoney));
                                        // Stored as "bank / account / amount". For example, a 15
                                        // withdrawal writes the amount part as "15.0" because a
                                        // float is concatenated.
                                        _mapChildUpdates.put("/users/" + user.getUid() + "/withdraw/", whichbank+" / "+emailorcount+" / "+finaleditmoney);

                                        myRef.updateChildren(_mapChildUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    // Computed from the earlier read. With 50 read and
                                                    // 20 withdrawn, it shows "30.0 rub."
                                                    final float lastmoney = mymoney-finaleditmoney;
                                                    String stringTextMoney = String.format(Locale.getDefault(),"%.1f",lastmoney)+" rub.";
                                                    TextMoney.setText(stringTextMoney);
                                                    editTextEmail.setText(null);
                                                    editTextMoneyWithdraw.setText(null);
                                                    withdrawMenu.setVisibility(View.GONE);
                                                    Toast.makeText(MyPlanet.this, "Ваша заявка успешно отправлена",Toast.LENGTH_LONG).show();
                                                    // `block` is released only on success. If the write
                                                    // fails, the menu stays open and locked until back
                                                    // is pressed.
                                                    block = false;
                                                }
                                            }
                                        }) ;
                                    } else {
                                        Toast.makeText(MyPlanet.this, "У вас не хватает денег", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {

                                }
                            });
                        } else {
                            Toast.makeText(MyPlanet.this,"Ваша прошлая заявка обрабатывается, ждите",Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }
        }
    }

    public void ShowDonateLists(View v) {
        if (block) return;
        AddMoneyMenu.setVisibility(View.VISIBLE);
        block = true;
    }

    public void donateItem(View v) {
        // Looks up the tapped button by its id. The label text then picks the SKU: 50rub, 100_rub,
        // 150_rub or 200_rub. Any other label starts no purchase.
        Button button = findViewById(v.getId());

        if (button.getText().toString().compareTo("50 рублей") == 0) {
            String skuId = "50rub";
            String billingType = BillingClient.SkuType.INAPP;
            initiatePurchaseFlow(skuId, billingType);
        } else if (button.getText().toString().compareTo("100 рублей") == 0) {
            String skuId = "100_rub";
            String billingType = BillingClient.SkuType.INAPP;
            initiatePurchaseFlow(skuId, billingType);
        } else if (button.getText().toString().compareTo("150 рублей") == 0) {
            String skuId = "150_rub";
            String billingType = BillingClient.SkuType.INAPP;
            initiatePurchaseFlow(skuId, billingType);
        } else if (button.getText().toString().compareTo("200 рублей") == 0) {
            String skuId = "200_rub";
            String billingType = BillingClient.SkuType.INAPP;
            initiatePurchaseFlow(skuId, billingType);
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Purchases are handled only when the response is OK. Each purchase in the list is handled
        // on its own.
        if (responseCode == BillingClient.BillingResponse.OK) {
            for (Purchase purchase:purchases
                 ) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * The public key that verifyValidSignature passes to Security.verifyPurchase.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Goes through executeServiceRequest, so the billing flow starts at once when connected, or
     * after a successful reconnect otherwise.
     */
    public void initiatePurchaseFlow(final String skuId, final String billingType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams =
                        BillingFlowParams.newBuilder()
                                .setSku(skuId)
                                .setType(billingType)
                                .build();
                mBillingClient.launchBillingFlow(MyPlanet.this, purchaseParams);
            }
        });
    }

    public void consumeAsync(final String purchaseToken) {
        // Skip tokens that are already scheduled for consumption
        if (mTokensToBeConsumed == null) {
            // The set is created on first use, and tokens are never removed. Within one activity
            // instance, each purchase token is therefore sent for consumption at most once.
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken){
            }
        };

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(purchaseToken, onConsumeListener);
            }
        });
    }

    private Set<String> mTokensToBeConsumed;

    /**
     * Purchases whose signature fails verification are dropped before any balance change.
     * Otherwise the current money is read and raised by the SKU's amount; for example, 30 plus
     * "100_rub" stores 130. An unknown SKU adds 0 but is still written and consumed.
     */
    private void handlePurchase(final Purchase purchase) {
        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }

        myRef.child("users").child(user.getUid()).child("money").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                float addmoney = Float.valueOf(String.valueOf(dataSnapshot.getValue()));
                if (purchase.getSku().compareTo("50rub") == 0) {
                    addmoney += 50;
                } else if (purchase.getSku().compareTo("100_rub") == 0) {
                    addmoney += 100;
                } else if (purchase.getSku().compareTo("150_rub") == 0) {
                    addmoney += 150;
                } else if (purchase.getSku().compareTo("200_rub") == 0) {
                    addmoney += 200;
                }

                final float lastmoney = addmoney;
                myRef.child("users").child(user.getUid()).child("money").setValue(addmoney).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Consumption follows only a successful balance write. If the write
                            // fails, the purchase stays unconsumed.
                            consumeAsync(purchase.getPurchaseToken());

                            String stringTextMoney = String.format(Locale.getDefault(),"%.1f",lastmoney)+" rub.";
                            TextMoney.setText(stringTextMoney);
                        }
                    }
                }) ;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    private BillingClient mBillingClient;
    private boolean mIsServiceConnected;

    /**
     * On an OK setup the connection flag is set and the pending request runs. Any other response
     * code drops that request. A later disconnect clears the flag, so the next request reconnects
     * first.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * Every billing call goes through here, so no request reaches mBillingClient before a
     * connection has succeeded.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * Refreshes the countdown text each second. When decodeHours returns "end", it clears the
     * stored shield and hides the panel. The removal comes after the repost, so it cancels the run
     * that was just queued and the ticker stops.
     */
    private Runnable timeUpdaterRunnable = new Runnable() {
        public void run() {
            timeshield.setText(Utils.decodeHours(_timeShield));

            // Re-run it after the update interval
            handler.postDelayed(this, 1000);

            if (timeshield.getText().toString().compareTo("end") == 0){
                myRef.child("users").child(user.getUid()).child("shield").setValue(false);
                shieldUI.setVisibility(View.GONE);
                handler.removeCallbacks(timeUpdaterRunnable);
            }
        }
    };

    /**
     * Layout click target for the same navigation as the swipe. It is ignored while a menu holds
     * `block`.
     */
    public void goNextActivity(View v) {
        if (!block) goToNextActivity();
    }

    /**
     * Returns true only when Security.verifyPurchase accepts the data. A false result or an
     * IOException both give false.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            if (Security.verifyPurchase(BASE_64_ENCODED_PUBLIC_KEY, signedData, signature)) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
        }
        return false;
    }
}
