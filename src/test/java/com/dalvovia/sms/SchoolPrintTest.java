/*
 * Tests the SchoolPrint plugin's print call with no real print service or page renderer behind it.
 * setUp registers a PrintManager whose binder proxy records the arguments of each print request
 * into printed. It also swaps the WebView's provider so that asking for a print adapter yields a
 * document that logs its lifecycle into documentCalls. Each test then pulls the plugin's adapter
 * out of the recorded request and drives onStart, onLayout, onWrite and onFinish by hand, checking
 * when the bridge call is answered.
 */
package com.dalvovia.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.IPrintManager;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The print service and the WebView's renderer are the host's parts: this test stands in for both. */
@RunWith(RobolectricTestRunner.class)
public class SchoolPrintTest {
    private MainActivity activity;
    /**
     * Each entry is the argument array of one IPrintManager.print call; the tests read index 0 as
     * the job name, 1 as the framework's adapter delegate and 2 as the PrintAttributes.
     */
    private final List<Object[]> printed = new ArrayList<>();
    /**
     * Lifecycle steps that reached the WebView's document through the plugin's adapter, in the
     * order they arrived.
     */
    private final List<String> documentCalls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Bridges.start().get();
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[] {IPrintManager.class}, (proxy, method, args) -> {
                    // Only print calls are recorded; every other binder method gets null back.
                    if (method.getName().equals("print")) printed.add(args);
                    return null;
                });
        // From here on, a PRINT_SERVICE lookup on the application returns this manager, so print
        // requests end up in the proxy above.
        shadowOf(activity.getApplication()).setSystemService(Context.PRINT_SERVICE,
                new PrintManager(activity, service, 0, 0));

        PrintDocumentAdapter document = new PrintDocumentAdapter() {
            @Override public void onStart() { documentCalls.add("start"); }
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                    CancellationSignal signal, LayoutResultCallback callback, android.os.Bundle metadata) {
                documentCalls.add("layout");
                // Finishes layout at once, so whatever wraps this document can go on to onWrite.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("school.pdf").build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                    CancellationSignal signal, WriteResultCallback callback) {
                documentCalls.add("write");
                // Reports every page as written without touching destination, which is why the
                // test can pass a null descriptor.
                callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
            }
            @Override public void onFinish() { documentCalls.add("finish"); }
        };
        // Replaces the WebView's private provider by reflection, so a print adapter asked of the
        // bridge's WebView is the logging document above.
        Field provider = WebView.class.getDeclaredField("mProvider");
        provider.setAccessible(true);
        provider.set(activity.getBridge().getWebView(), Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (proxy, method, args) ->
                        method.getName().equals("createPrintDocumentAdapter") ? document : null));
    }

    private JSONObject print(JSONObject options) throws Exception {
        return Bridges.call(activity, "SchoolPrint", "print", options);
    }

    /** The adapter that the plugin handed to the print manager, unwrapped from the framework's delegate. */
    private PrintDocumentAdapter handedOver() throws Exception {
        // Element 1 of the first recorded print call wraps the plugin's adapter; with no recorded
        // print, get(0) throws IndexOutOfBoundsException.
        Object delegate = printed.get(0)[1];
        Field adapter = delegate.getClass().getDeclaredField("mDocumentAdapter");
        adapter.setAccessible(true);
        return (PrintDocumentAdapter) adapter.get(delegate);
    }

    @Test
    public void printSendsTheDocumentAtTheAskedSizeAndSettlesWhenFinished() throws Exception {
        // send starts the call without waiting and returns an id that answered and await look up
        // later; pump then lets the activity run the plugin.
        String call = Bridges.send(activity, "SchoolPrint", "print",
                new JSONObject().put("jobName", "report").put("widthMm", 148).put("heightMm", 210));
        Bridges.pump(activity);
        assertEquals("report", printed.get(0)[0]);
        PrintAttributes.MediaSize size = ((PrintAttributes) printed.get(0)[2]).getMediaSize();
        // 148 mm is 148 / 25.4 * 1000 = 5826.8 mils, which rounds to 5827; 210 mm gives 8267.7,
        // which rounds to 8268.
        assertEquals(5827, size.getWidthMils());
        assertEquals(8268, size.getHeightMils());

        PrintDocumentAdapter adapter = handedOver();
        adapter.onStart();
        // Drives the adapter as a print spooler would, using the attributes the plugin sent; the
        // empty callbacks drop the results.
        adapter.onLayout(null, (PrintAttributes) printed.get(0)[2], new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {}, null);
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, null, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {});
        Bridges.pump(activity);
        // The write is done but the job is still open, so the call must not be answered yet.
        assertFalse(Bridges.answered(call));
        adapter.onFinish();
        // onFinish is the step that settles the call with data.finished true.
        assertTrue(Bridges.await(activity, call).getJSONObject("data").getBoolean("finished"));
        assertEquals(List.of("start", "layout", "write", "finish"), documentCalls);
    }

    @Test
    public void printRefusesBadSizesAndASecondOpenJob() throws Exception {
        // A 44.9 mm width fails before any request reaches the print manager.
        assertFalse(print(new JSONObject().put("widthMm", 44.9)).getBoolean("success"));
        assertTrue(printed.isEmpty());

        // Empty options are accepted and open a job that stays pending.
        String first = Bridges.send(activity, "SchoolPrint", "print", new JSONObject());
        Bridges.pump(activity);
        // While that job is open, a second print fails at once and adds no request.
        assertFalse(print(new JSONObject()).getBoolean("success"));
        assertEquals(1, printed.size());
        // Finishing the first job answers its call with success.
        handedOver().onFinish();
        assertTrue(Bridges.await(activity, first).getBoolean("success"));
    }
}
