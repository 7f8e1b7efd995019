/*
 * Robolectric tests that drive MainActivity's page through its JavaScript bridge and check what
 * each call produces. Every test gets a set-up activity, the first view in its content frame as
 * the WebView and the URL that view last loaded. The helper call invokes a bridge method through
 * Start.call, runs pending main-thread work and returns the first thing it finds: a described
 * started intent, else the latest toast, else the last evaluated script. stop clears the fake
 * camera's picture and destroys the activity unless a test already did.
 */
package com.ZaldeRen.ZaldeRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit builds a new AppTest for each test, so each test gets a fresh activity; these
     * initializers must stay in this order, because each one reads the field before it.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = app.get();
    private final WebView web = Start.page(activity);
    private final String page = shadowOf(web).getLastLoadedUrl();

    @After
    public void stop() {
        // The scanner stub reads this property, so a picture left over from scan would change what
        // a later test's scanner sees.
        System.clearProperty("camera.picture");
        // pageIsServedUntilDestroyed destroys the activity itself, and this check skips a second
        // destroy.
        if (!activity.isDestroyed()) app.destroy();
    }

    private String call(String name, String args) throws Exception {
        Start.call(web, name, args);
        // Bridge methods can post their work to the main thread, so results are read only after
        // the looper has run everything queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadowOf(activity).getNextStartedActivity();
        String toast = ShadowToast.getTextOfLatestToast();
        // An intent takes precedence over a toast, and a toast over script: wifi with "WEP" both
        // starts settings and shows a toast, and call reports only the intent.
        return i != null ? Start.describe(i) : toast != null ? toast : shadowOf(web).getLastEvaluatedJavascript();
    }

    private void has(String out, String... parts) {
        // The whole output is the failure message, so a missing part shows everything that came
        // out.
        for (String part : parts) assertTrue(out, out.contains(part));
    }

    private static String get(String url) throws IOException {
        // Reads the whole response body; once the server stops, opening the stream throws
        // IOException.
        return new String(new URL(url).openStream().readAllBytes());
    }

    private String pick(File file) throws Exception {
        call("scanPhoto", "");
        // scanPhoto must start the picker first; a null file replies RESULT_OK with no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, file == null ? null : new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private File png(String text, BarcodeFormat format) throws Exception {
        File f = File.createTempFile("code", ".png", activity.getCacheDir());
        // A 300 by 300 image of the code, in the activity's cache dir.
        MatrixToImageWriter.writeToPath(new MultiFormatWriter().encode(text, format, 300, 300), "png", f.toPath());
        return f;
    }

    @Test
    public void pageIsServedUntilDestroyed() throws Exception {
        // The page is served on the loopback address, on any port, at the root path.
        assertTrue(page, page.matches("http://127\\.0\\.0\\.1:\\d+/"));
        has(get(page), "QR.scan()");
        app.destroy();
        assertThrows(IOException.class, () -> get(page));
    }

    @Test
    public void linksToOtherHostsLeave() {
        // false keeps a same-host URL in the WebView, while another host is handed to an app
        // through a VIEW intent.
        assertFalse(Start.link(web, page + "x"));
        assertTrue(Start.link(web, "https://a.example/"));
        assertEquals("https://a.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAsksThePage() {
        // "true" means the page handled back, so the activity stays; "null" lets it finish.
        for (String handled : new String[]{"true", "null"}) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(handled);
            assertEquals(handled.equals("null"), activity.isFinishing());
        }
    }

    /**
     * Arguments are JSON values separated by spaces, so a string needs its own quotes.
     */
    @Test public void open() throws Exception { has(call("open", "\"https://a.example/\""), "VIEW https://a.example/"); }
    @Test public void share() throws Exception { has(call("share", "\"hi\""), "SEND null text/plain", "TEXT = hi"); }
    /**
     * The number reaches the intent URI encoded: "+" becomes %2B and a space %20.
     */
    @Test public void dial() throws Exception { has(call("dial", "\"+1 555 0100\""), "DIAL tel:%2B1%20555%200100"); }
    @Test public void sms() throws Exception { has(call("sms", "\"+1555\" \"hi\""), "SENDTO smsto:%2B1555", "sms_body = hi"); }
    @Test public void maps() throws Exception { has(call("maps", "\"1.5\" \"2.5\" \"Gate\""), "geo:1.5,2.5?q=1.5%2C2.5(Gate)"); }

    @Test
    public void copy() throws Exception {
        call("copy", "\"hi\"");
        assertEquals("hi", activity.getSystemService(android.content.ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    }

    @Test public void email() throws Exception { has(call("email", "\"a@b.c\" \"Hi\" \"x\""), "mailto:", "[a@b.c]", "SUBJECT = Hi", "TEXT = x"); }

    @Test
    public void sharePng() throws Exception {
        // The page's make endpoint answers with JSON whose path field is then shared; the stream
        // is a content URI under the app's files authority.
        String path = new JSONObject(get(page + "make?t=hi")).getString("path");
        has(call("sharePng", JSONObject.quote(path)), "image/png", "STREAM = content://com.ZaldeRen.ZaldeRen.files/files/qr.png");
    }

    @Test
    public void addContact() throws Exception {
        // The contact is one JSON string argument, hence the quoting; its second phone goes to
        // secondary_phone.
        String c = call("addContact", JSONObject.quote("{\"name\":\"Ann Lee\",\"phones\":[\"+1 555 0100\",\"+1 555 0101\"],"
                + "\"emails\":[\"ann@example.com\"],\"org\":\"Acme\"}"));
        has(c, "name = Ann Lee", "phone = +1 555 0100", "secondary_phone = +1 555 0101", "email = ann@example.com", "company = Acme");
        assertFalse(c.contains("postal"));
        // Malformed JSON gives a toast instead of an intent.
        assertEquals("That contact could not be read.", call("addContact", "\"{\""));
    }

    @Test
    public void addEvent() throws Exception {
        String e = call("addEvent", JSONObject.quote("{\"summary\":\"Talk\",\"start\":1000}"));
        has(e, "INSERT content://com.android.calendar/events", "title = Talk", "beginTime = 1000");
        // With only a start given, no endTime extra is set.
        assertFalse(e.contains("endTime"));
        assertEquals("That event could not be read.", call("addEvent", "\"[\""));
    }

    @Test
    public void wifi() throws Exception {
        // WPA and WPA2/WPA3 map to wpa2-psk and WPA3 maps to wpa3-sae; WEP opens Wi-Fi settings
        // and shows a toast naming the network.
        has(call("wifi", "\"Home\" \"pw\" \"WPA\""), "WIFI_ADD_NETWORKS", "wpa2-psk");
        has(call("wifi", "\"Home\" \"pw\" \"WPA3\""), "wpa3-sae");
        has(call("wifi", "\"Home\" \"pw\" \"WPA2/WPA3\""), "wpa2-psk");
        has(call("wifi", "\"Home\" \"pw\" \"WEP\""), "WIFI_SETTINGS");
        has(ShadowToast.getTextOfLatestToast(), "Choose Home");
    }

    @Test public void buzz() throws Exception { call("buzz", "0"); assertEquals(1, shadowOf(activity.getSystemService(android.os.Vibrator.class)).getMilliseconds()); }

    @Test
    public void theme() throws Exception {
        call("theme", "true");
        assertEquals(0xfff3f6f8, activity.getWindow().getStatusBarColor());
        call("theme", "false");
        assertEquals(0xff0a0f14, activity.getWindow().getNavigationBarColor());
    }

    @Test
    public void scan() throws Exception {
        // With camera.picture unset, the scanner stub's task fails.
        has(call("scan", ""), "scanFailed(\"The camera scanner could not start. It needs Google Play services.\")");
        System.setProperty("camera.picture", png("WIFI:T:WPA;S:Home;P:pa\\;ss;;", BarcodeFormat.QR_CODE).getPath());
        // The backslash in the payload is escaped in the script's string literal: pa\;ss becomes
        // pa\\;ss.
        assertEquals("window.scanned && scanned(\"WIFI:T:WPA;S:Home;P:pa\\\\;ss;;\",\"QR\",\"camera\")", call("scan", ""));
    }

    @Test
    public void scanPhoto() throws Exception {
        // With no data the app evaluates no script.
        assertNull(pick(null));
        has(pick(png("hi", BarcodeFormat.QR_CODE)), "scanned(\"hi\",\"QR\",\"photo\")");
        has(pick(png("4006381333931", BarcodeFormat.EAN_13)), "\"EAN-13\",\"photo\")");
        File f = File.createTempFile("blank", ".png", activity.getCacheDir());
        // Image type 1 is TYPE_INT_RGB; the image stays all black, so it holds no code.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(50, 50, 1), "png", f);
        has(pick(f), "No QR code or barcode was found in that picture.");
        // Text in place of image bytes makes ImageIO return null, so the stub throws IOException.
        Files.writeString(f.toPath(), "text");
        has(pick(f), "That picture could not be read.");
        // This file does not exist, so opening it fails.
        has(pick(new File(f + "x")), "That picture could not be opened.");
    }
}
