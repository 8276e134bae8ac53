/*
 * Signs the user in by phone number through Firebase phone authentication and opens MainActivity
 * on success. The first press with a valid number asks Firebase to send a code. onCodeSent stores
 * the verification id and that number, shows the code field and starts a 60-second countdown. A
 * later press with the same number turns the typed code into a credential and signs in; automatic
 * verification can also sign in without a typed code. After the countdown a refresh button resends
 * the code, but only once Firebase reports that auto-retrieval has timed out.
 */
package com.allafen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Registration extends AppCompatActivity {

    Button mLoginBtn;
    private FirebaseAuth mAuth;
    private EditText mPhoneText, mCodeField;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallback;
    PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * verifycode is the verification id from onCodeSent, phone the trimmed input and phonecode the
     * typed code.
     */
    String verifycode, phone, phonecode;
    /**
     * Seconds left before a resend is offered; time() counts it down.
     */
    private int time = 60;
    DatabaseReference myRef;
    ConstraintLayout constraintLayoutCode, constraintLayoutTime;
    TextView refreshtime;
    Timer timer;
    /**
     * The number the current code was sent to. It starts empty, so the first press always requests
     * a code.
     */
    String lastphone = "";
    /**
     * True from onCodeSent until Firebase reports the auto-retrieval timeout; refreshcode resends
     * only while it is false.
     */
    private boolean refresh = false;
    ImageView refreshButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.registration);

        myRef = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        mPhoneText = findViewById(R.id.PhoneField);
        mCodeField = findViewById(R.id.CodeField);
        constraintLayoutCode = findViewById(R.id.ConstraintLayoutCode);
        constraintLayoutTime = findViewById(R.id.ConstraintLayoutTime);
        refreshtime = findViewById(R.id.timerefresh);
        refreshButton = findViewById(R.id.refreshbutton);
        mLoginBtn = findViewById(R.id.buttonLogin);

        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignIn();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshcode();
            }
        });

        // Firebase callbacks for every verifyPhoneNumber request, including resends.
        mCallback = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // Firebase verified the number by itself, so sign in without the user typing the
                // code.
                mAuth.signInWithCredential(phoneAuthCredential)
                        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    alreadySign();
                                } else {
                                    Toast.makeText(Registration.this, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Toast.makeText(Registration.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                super.onCodeAutoRetrievalTimeOut(s);
                refresh = false;
            }

            @Override
            public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(s, forceResendingToken);
                // Each new code cancels the previous countdown and creates a fresh Timer, because
                // a cancelled Timer cannot schedule again.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                verifycode = s;
                lastphone = phone;
                constraintLayoutCode.setVisibility(View.VISIBLE);
                constraintLayoutTime.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                mCodeField.requestFocus();
                mResendToken = forceResendingToken;
                refreshtime.setVisibility(View.VISIBLE);
                // Set to 61 because the task runs with no initial delay and decrements first, so
                // the first value shown is 60.
                time = 61;
                time();
                refresh = true;
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) timer.cancel();
    }

    private void startSignIn() {
        phone = mPhoneText.getText().toString().trim().toLowerCase();
        phonecode = mCodeField.getText().toString().trim();
        // The number must match Patterns.PHONE and also begin with '+'; anything else only shows
        // an error toast.
        if (isValidPhone(phone) && phone.charAt(0) == '+') {
            // Same number as the last code and a known verification id means this press is code
            // entry; a changed number requests a new code.
            if (lastphone.compareTo(phone) == 0 && verifycode != null) {
                if (phonecode.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.no_input_code), Toast.LENGTH_SHORT).show();
                } else {
                    verifyPhoneNumber(verifycode, phonecode);
                }
            } else {
                checkPhone(phone);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.no_correctly_phone), Toast.LENGTH_LONG).show();
        }
    }

    private void alreadySign() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void checkPhone(String inputphone) {
        // Sets a 60-second auto-retrieval timeout. mResendToken is null before the first code and
        // afterwards makes Firebase resend.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(inputphone, 60, TimeUnit.SECONDS, this, mCallback, mResendToken);
    }

    public static boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }

    private void verifyPhoneNumber(String verificationId, String phoneCode) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, phoneCode);
        signphone(credential);
    }

    public void signphone(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    alreadySign();
                } else {
                    Toast.makeText(Registration.this, getResources().getString(R.string.no_correctly_code), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Ticks once a second on the Timer's thread and posts the display update to the main thread.
     * At 0 it swaps the countdown for the refresh button and cancels the timer, which ends the
     * task.
     */
    private void time() {
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                time--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshtime.setText(String.valueOf(time));
                        if (time <= 0) {
                            refreshtime.setVisibility(View.GONE);
                            refreshButton.setVisibility(View.VISIBLE);
                            timer.cancel();
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Resends only to the number the code was sent to; a changed number shows an error. It also
     * needs a verification id and an expired auto-retrieval; otherwise the press does nothing and
     * the button stays visible.
     */
    public void refreshcode() {
        phone = mPhoneText.getText().toString().trim().toLowerCase();
        if (lastphone.compareTo(phone) == 0) {
            if (verifycode != null && !refresh) {
                checkPhone(phone);
                refreshButton.setVisibility(View.GONE);
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }
}
