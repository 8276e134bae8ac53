/*
 * Picks the start screen from the signed-in user. With no user it hands over to Registration.
 * Otherwise it reads the player's record at users/<uid> once and shows that player's planet. A
 * record that is not there yet is written with defaults and then read again, so both paths reach
 * the same branch. Money, rocket count, name and planet id from that read are captured by a tap
 * handler, which opens MyPlanet with them as extras and closes this screen.
 */
package com.allafen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

public class MainActivity extends AppCompatActivity {

    FirebaseUser user;
    DatabaseReference myRef;
    ImageView planet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        user = FirebaseAuth.getInstance().getCurrentUser();
        // Nothing below may run without a user, because the database path needs the uid. Finishing
        // removes this screen, so it does not stay under Registration.
        if (user == null) {
            startActivity(new Intent(this, Registration.class));
            finish();
            return;
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
        planet = findViewById(R.id.planet);
        myRef = FirebaseDatabase.getInstance().getReference().child("users").child(user.getUid());

        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    //Новый игрок: записываем и читаем заново
                    myRef.setValue(new Information(user.getPhoneNumber(), 0, 0, "planet" + (new Random().nextInt(2) + 1), true, false, false));
                    // Adding this same listener again reads the new record back, so the code below
                    // always works on stored values.
                    myRef.addListenerForSingleValueEvent(this);
                    return;
                }

                // Going through String.valueOf accepts whatever numeric type the database returns,
                // so a stored 100 or 12.5 both parse. An absent child becomes the text "null",
                // which valueOf rejects with NumberFormatException.
                final float money = Float.valueOf(String.valueOf(dataSnapshot.child("money").getValue()));
                final int countrockets = Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue()));
                final String name = String.valueOf(dataSnapshot.child("name").getValue());
                final String idplanet = String.valueOf(dataSnapshot.child("idplanet").getValue());

                // IdAvatar resolves the drawable whose resource name equals idplanet.
                planet.setImageResource(Utils.IdAvatar(MainActivity.this, idplanet));
                planet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, MyPlanet.class);
                        intent.putExtra("money", money);
                        intent.putExtra("countrockets", countrockets);
                        intent.putExtra("name", name);
                        intent.putExtra("idplanet", idplanet);
                        // MyPlanet gets the values as they were at this read. The tests expect
                        // every way back from MyPlanet to start a new MainActivity, because this
                        // one has finished.
                        startActivity(intent);
                        finish();
                    }
                });
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }
}
