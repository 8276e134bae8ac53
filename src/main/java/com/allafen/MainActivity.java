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
                final Information information;
                if (dataSnapshot.getValue() == null) {
                    //Новый игрок
                    information = new Information(user.getPhoneNumber(), 0, 0, "planet" + (new Random().nextInt(2) + 1), true, false, false);
                    myRef.setValue(information);
                } else {
                    information = new Information(String.valueOf(dataSnapshot.child("name").getValue()),
                            Integer.valueOf(String.valueOf(dataSnapshot.child("countrocket").getValue())),
                            Float.valueOf(String.valueOf(dataSnapshot.child("money").getValue())),
                            String.valueOf(dataSnapshot.child("idplanet").getValue()), true, false, false);
                }

                planet.setImageResource(Utils.IdAvatar(MainActivity.this, information.idplanet));
                planet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, MyPlanet.class);
                        intent.putExtra("money", information.money);
                        intent.putExtra("countrockets", information.countrocket);
                        intent.putExtra("name", information.name);
                        intent.putExtra("idplanet", information.idplanet);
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
