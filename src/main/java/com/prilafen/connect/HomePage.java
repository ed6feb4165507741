/*
 * A menu of five buttons, each opening a different activity through openScreen. openScreen passes
 * on the user and phone extras this screen was started with. The two fields are read once in
 * onCreate.
 */
package com.prilafen.connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home of the older screens. It passes the user and phone extras it was started with on to the
 * screens it opens.
 */
public class HomePage extends AppCompatActivity {
    private String userID, phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        Intent intent = getIntent();
        // Either value is null when the starting intent lacks that extra. openScreen then forwards
        // the null unchanged.
        userID = intent.getStringExtra("user");
        phone = intent.getStringExtra("phone");

        Button swipeBtn = findViewById(R.id.swipe_btn_home);
        Button messagesBtn = findViewById(R.id.messages_btn_home);
        Button hookupBtn = findViewById(R.id.hookup_btn_home);
        Button likesBtn = findViewById(R.id.likes_btn_home);
        Button visitsBtn = findViewById(R.id.visits_btn_home);

        swipeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(SwipCardActivity.class);
            }
        });
        messagesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(MessagesActivity.class);
            }
        });
        hookupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(HookUPActivity.class);
            }
        });
        likesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(LikesActivity.class);
            }
        });
        visitsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(VisitsActivity.class);
            }
        });
    }

    /**
     * Each target activity gets the same two extras, under the same keys this screen read them
     * from.
     */
    private void openScreen(Class<?> screen) {
        Intent intent = new Intent(HomePage.this, screen);
        intent.putExtra("user", userID);
        intent.putExtra("phone", phone);
        startActivity(intent);
    }
}
