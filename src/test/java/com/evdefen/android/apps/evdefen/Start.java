package com.evdefen.android.apps.evdefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the JIRA stand-in and the app under Robolectric, shows the
 * first screen (text and target/first-screen.png), logs in as the seeded user through the login
 * screen, runs a sync and shows the home list (target/home-screen.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        startJira();
        ActivityController<EvdefenActivity> controller = Robolectric.buildActivity(EvdefenActivity.class).setup();
        Activity home = controller.get();
        // The welcome comes first; the Lite upgrade prompt may follow it.
        AlertDialog welcome = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        show(home.getWindow().getDecorView(), welcome, "target/first-screen.png");

        // Confirming the welcome leads on; whatever dialog came up next is dismissed unread, and
        // the activity home started is taken to be the login.
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        Intent next = shadowOf(home).getNextStartedActivity();
        // The login screen is built from the intent home actually sent, so any extras it carries
        // reach the screen as they would in the app.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.server)).setText(jira.url());
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.ok).performClick();
        waitFor("the login", login::isFinishing);

        // Robolectric only records the start of the service, so the test creates it and delivers
        // the start command itself, then waits until SyncService reports it is no longer running.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        waitFor("the sync", () -> !SyncService.isRunning());
        // Pausing and resuming runs the home activity's lifecycle callbacks again, as returning to
        // the screen would, before the picture is taken.
        controller.pause().resume();
        show(home.getWindow().getDecorView(), null, "target/home-screen.png");
    }

    /** Prints the texts of the screen and of a dialog over it, and writes both as one picture. */
    static void show(View screen, Dialog dialog, String png) throws Exception {
        View top = dialog == null ? null : dialog.getWindow().getDecorView();
        System.out.println("=== screen ===");
        print(screen);
        if (top != null) {
            System.out.println("=== dialog ===");
            print(top);
        }
        // The screen fills the full 480 pixel width; a dialog is drawn over a half-transparent
        // black wash (alpha 128 of 255) at offset 20,250 and 440 wide, leaving 20 pixels on each
        // side (20 + 440 + 20 = 480).
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(screen, canvas, 480, 800);
        if (top != null) {
            canvas.drawARGB(128, 0, 0, 0);
            canvas.translate(20, 250);
            draw(top, canvas, 440, 300);
        }
        // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
        // working directory, and the target folder has to exist there or the stream throws.
        try (FileOutputStream out = new FileOutputStream(new File(png))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png + " ===");
    }

    /**
     * Lays the view out at an exact width and a height capped at the given one, then draws it at
     * the canvas's current origin, so a translation done beforehand places it; a shorter view
     * leaves the rest of the canvas as it was.
     */
    private static void draw(View view, Canvas canvas, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, width, view.getMeasuredHeight());
        view.draw(canvas);
    }

    /**
     * Walks the tree depth first in child order, printing each non-empty text; a view that is not
     * visible is skipped together with all its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
