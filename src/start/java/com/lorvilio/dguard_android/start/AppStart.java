package com.lorvilio.dguard_android.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lorvilio.dguard_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import standin.CloudService;
import standin.VideoServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here, as the Android launcher would: the application
 * class, then the MAIN/LAUNCHER activity the manifest names, then each activity it opens, until no
 * new one comes. It prints which activity is showing and saves a PNG of each screen under
 * target/screens. The stand-ins of the video server and the cloud service run beside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        VideoServer videoServer = new VideoServer(8080);
        videoServer.start();
        CloudService cloud = new CloudService(URI.create(app.getString(R.string.monuv_host)).getPort());
        cloud.start();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Video server stand-in: http://127.0.0.1:" + videoServer.getPort() + "/ (admin/admin)");
        System.out.println("Cloud service stand-in: " + app.getString(R.string.monuv_host));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        int screen = 0;
        while (intent != null && screen < 5) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Showing: " + type.getName());
            save(activity, ++screen);
            // The splash opens the next screen after 3 s.
            shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        videoServer.stop();
        cloud.stop();
    }

    private static void save(Activity activity, int screen) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved: " + file);
    }
}
