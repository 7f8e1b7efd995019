/*
 * Hosts a local web page served by a Python module in a full-screen WebView, and connects it to
 * phone features through a JavaScript bridge named "QR". During onCreate, the activity starts the
 * Python "server" module, loads the address it returns, and keeps links to that local host inside
 * the WebView. Page calls reach the Bridge methods, which post their UI work to the main-thread
 * handler. The activity then sends scan results and error messages back to the page through
 * toPage, which calls optional window functions such as scanned and scanFailed. The server is
 * stopped in onDestroy.
 */
package com.ZaldeRen.ZaldeRen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.chaquo.python.PyObject;
import com.chaquo.python.Python;
import com.chaquo.python.android.AndroidPlatform;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /** Bridge calls arrive off the main thread; UI work is posted here. */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate after applyBars(false) has already run, so it is still null during that
     * first call.
     */
    private WebView view;
    /**
     * Handle to the Python "server" module: its "start" call returns the URL that is loaded, and
     * its "stop" call is made on destroy.
     */
    private PyObject server;
    /**
     * Registered in onCreate, because activity result launchers must be registered before the
     * activity reaches STARTED; the picker result goes to readPhoto.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickPhoto;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        // Start with the dark bars; the page can switch them to light via theme().
        applyBars(false);

        pickPhoto = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), this::readPhoto);

        view = new WebView(this);
        // Same colour as the dark bars, so the area behind the page matches them before the first
        // page draws.
        view.setBackgroundColor(Color.parseColor("#0a0f14"));
        setContentView(view);

        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // From here on, page scripts can call the Bridge methods as QR.scan(), QR.open(url), and
        // so on.
        view.addJavascriptInterface(new Bridge(), "QR");

        // Pages from the local server stay here; any other link is handed to
        // another app on the phone.
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("127.0.0.1".equals(uri.getHost())) {
                    return false;  // our own server
                }
                openUri(uri);
                return true;
            }
        });

        // Python can be started only once per process, and a recreated activity in the same
        // process finds it already running.
        if (!Python.isStarted()) {
            Python.start(new AndroidPlatform(this));
        }
        server = Python.getInstance().getModule("server");
        // The module's start result, converted to a string, is taken as the page address to load.
        view.loadUrl(server.callAttr("start").toString());

        // The page handles back first; if it reports it didn't, the app closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The result is the JSON form of the expression. If wentBack is not defined or
                // does not return true, the result is something other than "true", so the activity
                // finishes.
                view.evaluateJavascript("window.wentBack && wentBack()", handled -> {
                    if (!"true".equals(handled)) {
                        finish();
                    }
                });
            }
        });
    }

    /** Colours the system bars and the WebView background for the page's
     * light or dark theme. */
    private void applyBars(boolean light) {
        // Light uses #f3f6f8 and dark uses #0a0f14. The same colour is applied to both system bars
        // and to the WebView.
        int bar = Color.parseColor(light ? "#f3f6f8" : "#0a0f14");
        getWindow().setStatusBarColor(bar);
        getWindow().setNavigationBarColor(bar);
        if (view != null) {
            view.setBackgroundColor(bar);
        }
        WindowInsetsControllerCompat bars =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Light bar appearance draws dark icons on the light colour; false keeps light icons on
        // the dark colour.
        bars.setAppearanceLightStatusBars(light);
        bars.setAppearanceLightNavigationBars(light);
    }

    // ---- calling into the page -----------------------------------------

    /** evaluateJavascript, safe to call from any thread, values quoted safely. */
    private void toPage(String function, String... values) {
        // The call is guarded by window.function, so a page without that function ignores it
        // instead of throwing. For example, toPage("scanned", "hi", "QR", "camera") produces
        // window.scanned && scanned("hi","QR","camera").
        StringBuilder js = new StringBuilder("window.").append(function)
                .append(" && ").append(function).append("(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) js.append(",");
            // JSONObject.quote turns each value into a JavaScript string literal with escaped
            // quotes and line breaks, and a null value becomes "".
            js.append(JSONObject.quote(values[i] == null ? "" : values[i]));
        }
        js.append(")");
        final String script = js.toString();
        main.post(() -> view.evaluateJavascript(script, null));
    }

    /**
     * Turns an ML Kit barcode format constant into the label the page shows; any format not
     * listed, such as an unknown one, becomes "Code".
     */
    private static String format(int type) {
        switch (type) {
            case Barcode.FORMAT_QR_CODE: return "QR";
            case Barcode.FORMAT_AZTEC: return "Aztec";
            case Barcode.FORMAT_DATA_MATRIX: return "Data Matrix";
            case Barcode.FORMAT_PDF417: return "PDF417";
            case Barcode.FORMAT_CODE_128: return "Code 128";
            case Barcode.FORMAT_CODE_39: return "Code 39";
            case Barcode.FORMAT_CODE_93: return "Code 93";
            case Barcode.FORMAT_EAN_13: return "EAN-13";
            case Barcode.FORMAT_EAN_8: return "EAN-8";
            case Barcode.FORMAT_CODABAR: return "Codabar";
            case Barcode.FORMAT_ITF: return "ITF";
            case Barcode.FORMAT_UPC_A: return "UPC-A";
            case Barcode.FORMAT_UPC_E: return "UPC-E";
            default: return "Code";
        }
    }

    // ---- scanning --------------------------------------------------------

    private void scanCamera() {
        // Uses the Google Play services code scanner UI, so the app does not open the camera
        // itself.
        GmsBarcodeScannerOptions opts = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                .enableAutoZoom()
                .build();
        GmsBarcodeScanning.getClient(this, opts)
                .startScan()
                .addOnSuccessListener(code -> toPage("scanned",
                        code.getRawValue(), format(code.getFormat()), "camera"))
                .addOnCanceledListener(() -> { })
                .addOnFailureListener(e -> toPage("scanFailed",
                        "The camera scanner could not start. It needs Google Play services."));
    }

    /** From the system photo picker. */
    private void readPhoto(Uri uri) {
        // The picker returns null when the user closes it without choosing a picture.
        if (uri == null) {
            return;
        }
        try {
            InputImage image = InputImage.fromFilePath(this, uri);
            BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build())
                    .process(image)
                    .addOnSuccessListener(barcodes -> {
                        if (barcodes.isEmpty()) {
                            toPage("scanFailed", "No QR code or barcode was found in that picture.");
                        } else {
                            // When a picture holds several codes, only the first one ML Kit
                            // returns reaches the page.
                            Barcode first = barcodes.get(0);
                            toPage("scanned", first.getRawValue(), format(first.getFormat()), "photo");
                        }
                    })
                    .addOnFailureListener(e -> toPage("scanFailed", "That picture could not be read."));
        } catch (Exception e) {
            toPage("scanFailed", "That picture could not be opened.");
        }
    }

    // ---- opening things on the phone ------------------------------------

    private void openUri(Uri uri) {
        // Called on the main thread, both from the WebViewClient and through posts from the
        // bridge. The catch covers the case where no activity handles the URI.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            toast("No app on this phone can open that.");
        }
    }

    /**
     * The intent is built on the calling bridge thread, but it is launched on the main thread. If
     * launching fails, whenMissing is shown as a toast.
     */
    private void start(Intent intent, String whenMissing) {
        main.post(() -> {
            try {
                startActivity(intent);
            } catch (Exception e) {
                toast(whenMissing);
            }
        });
    }

    private void toast(String message) {
        main.post(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate did not reach the module lookup. Failures during stop are ignored so
        // the activity can still finish being destroyed.
        if (server != null) {
            try {
                server.callAttr("stop");
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    // ---- the bridge the page calls ----------------------------------------

    private class Bridge {

        @JavascriptInterface
        public void scan() {
            // Both launch paths run on the main thread, because bridge calls arrive on another
            // thread.
            main.post(MainActivity.this::scanCamera);
        }

        @JavascriptInterface
        public void scanPhoto() {
            main.post(() -> pickPhoto.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build()));
        }

        @JavascriptInterface
        public void open(String url) {
            // Unlike WebView navigation, this path skips the local host check, so the page can
            // pass any URI to the phone.
            main.post(() -> openUri(Uri.parse(url)));
        }

        @JavascriptInterface
        public void copy(String text) {
            // Whatever text the page sends is placed on the clipboard under the label "Scanned
            // code".
            main.post(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("Scanned code", text)));
        }

        @JavascriptInterface
        public void share(String text) {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text);
            // The chooser shows the share targets every time, instead of letting the user pick a
            // default app.
            start(Intent.createChooser(intent, "Share"), "Nothing here can share that.");
        }

        @JavascriptInterface
        public void sharePng(String path) {
            // The authority is the package name plus ".files" and must match a FileProvider the
            // app declares. The read grant flag lets the receiving app open the content URI.
            Uri uri = FileProvider.getUriForFile(MainActivity.this,
                    getPackageName() + ".files", new File(path));
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            start(Intent.createChooser(intent, "Share the QR code"),
                    "Nothing here can share pictures.");
        }

        @JavascriptInterface
        public void dial(String number) {
            // The number is percent-encoded, so spaces or symbols cannot break the tel: URI.
            // ACTION_DIAL only fills in the dialer and never places the call.
            start(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))),
                    "This phone cannot make calls.");
        }

        @JavascriptInterface
        public void sms(String number, String body) {
            // The number goes into the smsto: URI, and the message text goes in the sms_body
            // extra, which messaging apps read.
            Intent intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("smsto:" + Uri.encode(number)))
                    .putExtra("sms_body", body);
            start(intent, "No messaging app found.");
        }

        @JavascriptInterface
        public void email(String to, String subject, String body) {
            // ACTION_SENDTO with the bare mailto: scheme offers only email apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                    .putExtra(Intent.EXTRA_EMAIL, new String[]{to})
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_TEXT, body);
            start(intent, "No email app found.");
        }

        @JavascriptInterface
        public void addContact(String json) {
            try {
                JSONObject c = new JSONObject(json);
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION)
                        .setType(ContactsContract.RawContacts.CONTENT_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.NAME, c.optString("name"));
                JSONArray phones = c.optJSONArray("phones");
                JSONArray emails = c.optJSONArray("emails");
                // The insert screen has only two phone slots, so at most the first two numbers are
                // used. Only the first email is used.
                if (phones != null && phones.length() > 0) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, phones.optString(0));
                }
                if (phones != null && phones.length() > 1) {
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phones.optString(1));
                }
                if (emails != null && emails.length() > 0) {
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, emails.optString(0));
                }
                // optString returns "" for a missing key, so an empty or absent org or address
                // adds no extra.
                if (!c.optString("org").isEmpty()) {
                    intent.putExtra(ContactsContract.Intents.Insert.COMPANY, c.optString("org"));
                }
                if (!c.optString("address").isEmpty()) {
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, c.optString("address"));
                }
                start(intent, "No contacts app found.");
            } catch (Exception e) {
                toast("That contact could not be read.");
            }
        }

        @JavascriptInterface
        public void addEvent(String json) {
            try {
                JSONObject e = new JSONObject(json);
                Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.Events.TITLE, e.optString("summary"))
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, e.optString("location"))
                        .putExtra(CalendarContract.Events.DESCRIPTION, e.optString("description"));
                // optLong gives 0 for a missing or unreadable value, so only positive times are
                // passed. Without them, the calendar app picks its own times.
                if (e.optLong("start") > 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, e.optLong("start"));
                }
                if (e.optLong("end") > 0) {
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, e.optLong("end"));
                }
                start(intent, "No calendar app found.");
            } catch (Exception e) {
                toast("That event could not be read.");
            }
        }

        @JavascriptInterface
        public void maps(String latitude, String longitude, String label) {
            // The label goes in parentheses after the coordinates so the map shows it. For
            // example, "1.5", "2.5" and "Gate" give the query "1.5,2.5(Gate)", which is then
            // URI-encoded after ?q=.
            String query = latitude + "," + longitude
                    + (label.isEmpty() ? "" : "(" + label + ")");
            start(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(query))),
                    "No maps app found.");
        }

        @JavascriptInterface
        public void wifi(String ssid, String password, String security) {
            main.post(() -> {
                // The add-networks screen exists from Android 11 (R). Network suggestions do not
                // offer WEP, so WEP codes take the clipboard route.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !security.startsWith("WEP")) {
                    WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder().setSsid(ssid);
                    // With no password, no passphrase is set, and the suggestion describes an open
                    // network.
                    if (!password.isEmpty()) {
                        // WPA3 only when the code doesn't also allow WPA2.
                        if (security.contains("WPA3") && !security.contains("WPA2")) {
                            // For example, security "WPA3" uses WPA3, while "WPA2/WPA3" falls back
                            // to WPA2.
                            builder.setWpa3Passphrase(password);
                        } else {
                            builder.setWpa2Passphrase(password);
                        }
                    }
                    ArrayList<WifiNetworkSuggestion> list = new ArrayList<>();
                    list.add(builder.build());
                    Intent add = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
                            .putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, list);
                    try {
                        startActivity(add);
                        // Returning here skips the clipboard fallback below, which runs only when
                        // the screen is unavailable or cannot be started.
                        return;
                    } catch (Exception ignored) { /* fall through to the copy fallback */ }
                }
                // Older Android, WEP, or no add-network screen: the password
                // goes to the clipboard and the Wi-Fi settings open.
                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Wi-Fi password", password));
                // The toast names the network so the user knows which entry to pick in the
                // settings list.
                toast("Password copied. Choose " + ssid + " in Wi-Fi settings and paste it.");
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception ignored) { }
            });
        }

        @JavascriptInterface
        public void buzz(int ms) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // createOneShot rejects durations that are not positive, so 0 or a negative value
                // becomes a 1 ms pulse.
                vibrator.vibrate(VibrationEffect.createOneShot(Math.max(1, ms), VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }

        @JavascriptInterface
        public void theme(boolean light) {
            // applyBars changes the window and view, so it has to run on the main thread.
            main.post(() -> applyBars(light));
        }
    }
}
