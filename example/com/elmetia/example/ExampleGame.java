package com.elmetia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.elmetia.open.ElmeTia;
import com.lanvotec.plugin.PluginCenter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The example game: it does what a game does with the SDK and no more. It starts the SDK with its
 * app key and secret, registers the plugin classes it ships, forwards its resume and pause, and
 * opens the community window from a button.
 */
public class ExampleGame extends Activity {
    public static final String APP_KEY = "example-app-key";
    public static final String APP_SECRET = "example-app-secret";

    /** The plugin classes this game ships (found by PluginCenter by class name). */
    public static final ArrayList<String> PLUGINS = new ArrayList<String>(Arrays.asList(
            "com.elmetia.standin.StandInSnsPlugin", "com.elmetia.standin.StandInVideoPlugin"));

    public Button communityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginCenter.setPluginClassNames(PLUGINS);
        ElmeTia.startWithAppKey(this, APP_KEY, APP_SECRET);

        FrameLayout root = new FrameLayout(this);
        communityButton = new Button(this);
        communityButton.setText("Community");
        communityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElmeTia.show();
            }
        });
        root.addView(communityButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ElmeTia.onResume(this);
    }

    @Override
    protected void onPause() {
        ElmeTia.onPause(this);
        super.onPause();
    }
}
