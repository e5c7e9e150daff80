package it.rendadex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import helper.currentSession.CurrentUsage;
import rendadex.entities.Credential;
import it.rendadex.android.PreLogin.PreLogin;
import it.rendadex.android.menu.MenuManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app under Robolectric as the system would: idles the main looper while Volley's
 * answers come back, and opens each screen the app starts.
 */
public final class AppHost {

    private AppHost() {}

    /**
     * Starts the app from its launcher, first saving the given credentials as the login screen's
     * remember-me does (none when email is null), and returns the screen it settles on.
     */
    public static Activity launch(String email, String password) {
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // The app's session lives in singletons that outlive a test: start each launch logged out.
        CurrentUsage.getShared().logout(any);
        MenuManager.erase_menu();
        if (email != null)
            CurrentUsage.getShared().write_username_and_password(any, email, password);
        return settle(Robolectric.buildActivity(PreLogin.class).setup().get(), 1500);
    }

    /** Idles the main looper until the condition holds; false when it has not within timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the next screen the app has started, or returns null when it started none. */
    public static Activity openNextScreen() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null)
                continue; // a system screen (dialler, chooser, settings): nothing of the app's to open
            try {
                Class<? extends Activity> screen =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(screen, intent).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * Lets the app run from the given screen, opening each screen it starts, until nothing new has
     * started for quietMs; returns the screen reached.
     */
    public static Activity settle(Activity screen, long quietMs) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMs) {
            waitUntil(() -> false, 50);
            Activity next = openNextScreen();
            if (next != null) {
                screen = next;
                quietSince = System.currentTimeMillis();
            }
        }
        return screen;
    }

    /** Clicks the entry of the side menu showing (opened by the screen's menu button) and opens the screen it starts. */
    public static Activity clickMenuEntry(String entry) {
        android.widget.ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listVoice);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(entry))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        }
        return openNextScreen();
    }

    /** The texts of the visible text views of the screen and of the dialog showing on it. */
    public static List<String> texts(Activity screen) {
        List<String> texts = texts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts of the visible text views under the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** Adds the texts of the visible text views under the view. */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Whether the image shown by the view, drawn, bears a word: its one solid shape holds a few
     * dozen pixels of another, contrasting colour.
     */
    public static boolean showsAWord(ImageView view) {
        Drawable image = view.getDrawable();
        Bitmap drawn = Bitmap.createBitmap(image.getIntrinsicWidth(), image.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        image.setBounds(0, 0, drawn.getWidth(), drawn.getHeight());
        image.draw(new Canvas(drawn));
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < drawn.getWidth(); x++)
            for (int y = 0; y < drawn.getHeight(); y++) {
                int pixel = drawn.getPixel(x, y);
                if (Color.alpha(pixel) == 255)
                    counts.merge(pixel, 1, Integer::sum);
            }
        if (counts.isEmpty())
            return false;
        int shape = counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        int word = 0;
        for (Map.Entry<Integer, Integer> colour : counts.entrySet())
            if (Math.abs(Color.red(colour.getKey()) - Color.red(shape)) + Math.abs(Color.green(colour.getKey()) - Color.green(shape))
                    + Math.abs(Color.blue(colour.getKey()) - Color.blue(shape)) > 200)
                word += colour.getValue();
        return word >= 30;
    }

    /** Clicks the visible view showing the text, in the showing dialog first, else on the screen. */
    public static void click(Activity screen, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View found = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
        if (found == null)
            found = find(screen.getWindow().getDecorView(), text);
        if (found == null)
            throw new AssertionError("no " + text + " in " + texts(screen));
        found.performClick();
        waitUntil(() -> false, 50);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Asks the backend stand-in directly, as another device of the user would (the e-mail and md5
     * headers the app sends); returns the inner answer.
     */
    public static JSONObject call(String method, String path, String email, String password, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("backend.url") + path).openConnection();
        connection.setRequestMethod(method);
        Credential credential = new Credential(email, password);
        connection.setRequestProperty("email", credential.get_username_encoded());
        connection.setRequestProperty("md5", credential.get_password_md5());
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            in.transferTo(answer);
        }
        return new JSONObject(new JSONObject(answer.toString("UTF-8")).getString("body"));
    }
}
