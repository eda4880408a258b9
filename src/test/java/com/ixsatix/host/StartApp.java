package com.ixsatix.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ixsatix.AppTestRunner;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (mvn -B test -Pstart): launches the app as the phone's launcher does, lets
 * the 2 s splash pass, then prints the texts of the screen the user now sees and saves a PNG of it
 * (to the system property start.screen.file, else target/screen.png).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        // The launcher's intent: the manifest's MAIN/LAUNCHER activity (HCStartUpActivity).
        Application application = RuntimeEnvironment.getApplication();
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());

        phone.launch(launcher);
        phone.advance(Duration.ofSeconds(2));

        Activity screen = phone.top();
        File png = new File(System.getProperty("start.screen.file", "target/screen.png"));
        StringBuilder report = new StringBuilder();
        report.append("\n==== Screen:");
        if (screen == null) {
            report.append(" (app closed)");
        }
        for (Activity activity : phone.screens()) {
            report.append(' ').append(activity.getClass().getSimpleName());
        }
        report.append('\n');
        for (String text : phone.texts()) {
            report.append("  ").append(text).append('\n');
        }
        if (screen != null) {
            phone.saveScreen(png);
            report.append("==== PNG: ").append(png.getAbsolutePath()).append('\n');
        }
        System.out.println(report);
        phone.close();
    }
}
