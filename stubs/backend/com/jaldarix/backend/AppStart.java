// The start (no test; the test command leaves it out): runs the app under Robolectric, the host,
// against the backend stand-in. It signs in the seeded user Claire as the missing sign-in would,
// opens MainActivity, prints the texts each page shows and saves screenshots under target/.
package com.jaldarix.backend;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaldarix.models.v2.User;
import com.jaldarix.sphere.MainActivity;
import com.jaldarix.sphere.R;
import com.jaldarix.sphere.vars.GlobalVars;
import com.jaldarix.tools.AppDatasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final String USER = "claire-dubois";

    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.fromSeed();
        backend.start(0, 0);
        GlobalVars.API_URL = backend.getApiUrl();
        GlobalVars.WS_URL = backend.getSocketUrl();
        System.out.println("Backend stand-in: " + GlobalVars.API_URL + " and " + GlobalVars.WS_URL);

        // sign-in
        AppDatasManager.setAppDatas(RuntimeEnvironment.getApplication(), new Gson().fromJson(backend.selfJson(USER), User.class), "user");
        AppDatasManager.setAppDatas(RuntimeEnvironment.getApplication(), backend.tokenOf(USER), "token");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView bnvMain = activity.findViewById(R.id.bnvMain);
        String[] pages = {"home", "chat", "profile"};
        int[] items = {R.id.nav_home, R.id.nav_chat, R.id.nav_profile};
        for (int i = 0; i < pages.length; i++) {
            bnvMain.setSelectedItemId(items[i]);
            settle();
            View root = activity.getWindow().getDecorView();
            System.out.println("== MainActivity, " + pages[i] + " page:");
            printTexts(root);
            File screenshot = new File("target/start-" + pages[i] + ".png");
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        }
        backend.stop();
    }

    // Lets the requests answer and the pictures load
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
