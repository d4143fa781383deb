package com.obtania.forummaoyt.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The old chat screen's name: the old group screens start it with SessionType, PeerId and Name.
 * The chat now is ecerim.ui.EChatActivity (named here by class name, as it comes into the build
 * with the MainActivity cycle), so this opens that screen for the same peer and closes.
 */
public class MessageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String peer = in.getStringExtra("PeerId");
        Intent chat = new Intent().setClassName(this, "com.obtania.forummaoyt.ecerim.ui.EChatActivity");
        chat.putExtra("chat_session_key", in.getIntExtra("SessionType", 2) + "_" + peer + "_10000");
        chat.putExtra("PeerId", peer);
        chat.putExtra("flag", 10000);
        chat.putExtra("EMAIL", in.getStringExtra("Name"));
        startActivity(chat);
        finish();
    }
}
