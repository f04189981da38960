/*
 * Lets the web layer print the bridge's WebView as one custom page size with no margins, and
 * settles the call when the print job finishes. All work runs on the UI thread. The pending and
 * pendingAdapter fields hold at most one open job, and each settling path clears both before
 * resolving or rejecting. The WebView's own print adapter is wrapped so that its onFinish can
 * resolve the call, and handleOnDestroy closes any open adapter and rejects the waiting call.
 */
package com.dalvovia.sms;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SchoolPrint")
public class SchoolPrintPlugin extends Plugin {

    /**
     * Set together with pendingAdapter just before printManager.print and cleared together. While
     * it is non-null, new print calls are rejected.
     */
    private PluginCall pending;
    private PrintDocumentAdapter pendingAdapter;
    /**
     * Set by handleOnDestroy and never reset, so print runnables that run after destruction reject
     * instead of opening a job.
     */
    private boolean destroyed;

    @PluginMethod
    public void print(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (destroyed) {
                call.reject("أُغلقت صفحة الطباعة");
                return;
            }
            if (pending != null) {
                call.reject("توجد عملية طباعة مفتوحة بالفعل");
                return;
            }
            if (getActivity().isFinishing() || getBridge() == null || getBridge().getWebView() == null) {
                call.reject("افتح المستند ثم حاول الطباعة");
                return;
            }
            try {
                PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    call.reject("خدمة الطباعة غير متاحة على هذا الهاتف");
                    return;
                }

                String jobName = call.getString("jobName", "مستند المدرسة");
                // Job names longer than 100 characters are cut to their first 100.
                if (jobName.length() > 100) jobName = jobName.substring(0, 100);
                double width = call.getDouble("widthMm", 210.0);
                double height = call.getDouble("heightMm", 297.0);
                // Sizes default to A4. isFinite is needed because NaN fails every comparison and
                // would otherwise pass the 45 to 600 mm check. The default 210 by 297 mm becomes
                // 8268 by 11693 mils, since 210 × 1000 / 25.4 ≈ 8267.7 is rounded.
                if (!Double.isFinite(width) || !Double.isFinite(height) ||
                        width < 45 || width > 600 || height < 45 || height > 600) {
                    call.reject("مقاس صفحة الطباعة غير صالح");
                    return;
                }

                // MediaSize is measured in mils (thousandths of an inch).
                PrintAttributes.MediaSize mediaSize = new PrintAttributes.MediaSize(
                        "school-document",
                        "School document",
                        (int) Math.round(width * 1000 / 25.4),
                        (int) Math.round(height * 1000 / 25.4));

                final PrintDocumentAdapter document =
                        getBridge().getWebView().createPrintDocumentAdapter(jobName);
                // Delegates every callback to the WebView adapter and adds settling in onFinish.
                // The finished flag turns any second onFinish, whether from the system or from the
                // cleanup paths below, into a no-op.
                PrintDocumentAdapter wrapped = new PrintDocumentAdapter() {
                    private boolean finished;

                    @Override
                    public void onStart() {
                        document.onStart();
                    }

                    @Override
                    public void onLayout(PrintAttributes oldAttributes,
                                         PrintAttributes newAttributes,
                                         CancellationSignal cancellationSignal,
                                         LayoutResultCallback callback,
                                         Bundle metadata) {
                        document.onLayout(oldAttributes, newAttributes,
                                cancellationSignal, callback, metadata);
                    }

                    @Override
                    public void onWrite(PageRange[] pages,
                                        ParcelFileDescriptor destination,
                                        CancellationSignal cancellationSignal,
                                        WriteResultCallback callback) {
                        document.onWrite(pages, destination, cancellationSignal, callback);
                    }

                    @Override
                    public void onFinish() {
                        if (finished) return;
                        finished = true;
                        try {
                            document.onFinish();
                        } catch (Exception e) {
                            // Settles only while this call still owns the pending slot. Once
                            // handleOnDestroy or the outer catch has cleared the slot, that path
                            // has already rejected the call.
                            if (pending == call) {
                                pending = null;
                                pendingAdapter = null;
                                call.reject("تعذر إنهاء عملية الطباعة على الهاتف؛ حاول مرة أخرى");
                            }
                            return;
                        } catch (Throwable e) {
                            if (pending == call) {
                                pending = null;
                                pendingAdapter = null;
                                call.reject("تعذر إنهاء عملية الطباعة على الهاتف؛ حاول مرة أخرى");
                            }
                            throw e;
                        }
                        // A normal finish resolves with finished true. If the job was already
                        // released elsewhere, nothing is sent.
                        if (pending == call) {
                            pending = null;
                            pendingAdapter = null;
                            call.resolve(new JSObject().put("finished", true));
                        }
                    }
                };

                // Recorded before print so that an onFinish arriving during or after the print
                // call finds this call as the owner.
                pending = call;
                pendingAdapter = wrapped;
                printManager.print(jobName, wrapped, new PrintAttributes.Builder()
                        .setMediaSize(mediaSize)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build());
            } catch (Exception e) {
                // Release this call's pending job and close its adapter before rejecting.
                PrintDocumentAdapter adapterToFinish = pending == call ? pendingAdapter : null;
                // If print itself threw, the captured adapter is the wrapper. Clearing the slot
                // first means its onFinish closes the WebView adapter without resolving, and the
                // call is rejected here instead. Failures before the slot was set leave no adapter
                // to close.
                if (pending == call) { pending = null; pendingAdapter = null; }
                if (adapterToFinish != null) {
                    adapterToFinish.onFinish();
                }
                call.reject("تعذر فتح الطباعة على الهاتف");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        destroyed = true;
        // The fields are cleared before adapter.onFinish so the wrapper sees it no longer owns the
        // slot and does not resolve. The call is then rejected.
        PluginCall call = pending;
        PrintDocumentAdapter adapter = pendingAdapter;
        pending = null;
        pendingAdapter = null;
        if (adapter != null) adapter.onFinish();
        if (call != null) call.reject("أُغلقت صفحة الطباعة");
    }
}
