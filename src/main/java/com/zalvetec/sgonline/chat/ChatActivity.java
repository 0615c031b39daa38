/*
 * Screen that shows the activity_chat layout on top of the shared ShreeActivity setup, with no
 * logic of its own.
 */
package com.zalvetec.sgonline.chat;

import android.os.Bundle;

import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ShreeActivity;

public class ChatActivity extends ShreeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
    }
}
