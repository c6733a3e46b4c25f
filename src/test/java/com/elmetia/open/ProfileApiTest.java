/*
 * Checks the profile calls end to end. After login, the helper profile reads a user through
 * userProfile. updateProfile then uploads a red 64×64 avatar and sets nickname and gender, and
 * setNickname renames again; later reads must reflect each change.
 */
package com.elmetia.open;

import static com.elmetia.example.ExampleLauncher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elmetia.example.ExampleGame;
import com.elmetia.standin.CommunityServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** userProfile reads a user; updateProfile and setNickname change what later reads return. */
@RunWith(RobolectricTestRunner.class)
public class ProfileApiTest {
    private final CommunityServer server = new CommunityServer();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Fails at once if the read reports an error or answers for another id, and otherwise returns
     * the first user received.
     */
    private static KTUser profile(String userId) throws Exception {
        final List<KTUser> got = new ArrayList<>();
        KTAccountManager.userProfile(userId, (ok, id, user, error) -> {
            assertTrue(String.valueOf(error), ok);
            assertEquals(userId, id);
            got.add(user);
        });
        idleUntil(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void readAndChangeProfiles() throws Exception {
        server.start();
        String annId = server.store.addUser("Ann").getString("user_id");
        Robolectric.buildActivity(ExampleGame.class).setup();
        final List<KTUser> me = new ArrayList<>();
        KTAccountManager.loginWithGameUser("hero-1", (ok, id, user, error) -> me.add(user));
        idleUntil(() -> !me.isEmpty());
        String myId = me.get(0).getUserId();

        assertEquals("Ann", profile(annId).getNickname());

        // The avatar is written to the app's cache directory, so updateProfile gets a real PNG
        // file path to upload.
        File avatar = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final List<KTUser> updated = new ArrayList<>();
        // The arguments are nickname, avatar file path and gender 2; the gender is checked below
        // to survive the later rename.
        KTAccountManager.updateProfile("Hero Prime", avatar.getPath(), 2, (ok, user, error) -> {
            assertTrue(String.valueOf(error), ok);
            updated.add(user);
        });
        idleUntil(() -> !updated.isEmpty());
        KTUser read = profile(myId);
        assertEquals("Hero Prime", read.getNickname());
        assertEquals(2, read.getGender());
        // A non-empty header URL shows the avatar upload was stored on the user.
        assertFalse(read.getHeaderUrl().isEmpty());

        final List<KTUser> renamed = new ArrayList<>();
        KTAccountManager.setNickname("Hero Third", (ok, id, user, error) -> renamed.add(user));
        idleUntil(() -> !renamed.isEmpty());
        assertEquals("Hero Third", profile(myId).getNickname());
        // setNickname changes only the name: gender 2 from updateProfile is still there.
        assertEquals(2, profile(myId).getGender());
    }
}
