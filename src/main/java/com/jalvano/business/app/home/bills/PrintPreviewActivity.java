/*
 * Loads a server-rendered invoice for one payment into a WebView and lets the user print it.
 * onCreate builds the URL from the payment id extra, the chosen language and the session's user
 * id. When the page finishes loading, the callback enables the print button and hides the progress
 * bar. onPrintPressed passes the WebView to createWebPrintJob, which starts a margin-free A6 print
 * job through the system PrintManager.
 */
package com.jalvano.business.app.home.bills;

import android.content.Context;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class PrintPreviewActivity extends MyBaseActivity {


    private WebView webView;
    private Context context;
    private boolean canPrint = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_preview);

        // Without a payment id the activity finishes and returns before any WebView setup, so
        // nothing is loaded.
        if(getIntent().getStringExtra(P.payment_id) == null)  {
            finishActivity();
            return;
        }

        String paymentId = getIntent().getStringExtra(P.payment_id);
        String lang = getIntent().getStringExtra(P.invoice_lang);
        lang = lang == null ? "eng" : lang;
        // The saved invoice setting wins over the extra: a setting of "ar" or "eng" replaces
        // whatever the extra gave. Any other setting keeps the extra, or "eng" when the extra was
        // absent. For example, setting "ar" with extra "eng" gives "ar".
        lang = S.getInvoiceSetting().getString(P.print_lang).equals("ar") ? "ar" : S.getInvoiceSetting().getString(P.print_lang).equals("eng") ? "eng" : lang;

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false makes the WebView load any link the page follows itself, instead
                // of handing it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                canPrint = true;
                // The print button is enabled only in this callback, so printing is tied to the
                // page having finished loading.
                findViewById(R.id.btnPrint).setEnabled(true);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        String url = S.url_main + "forms/invoice?lang=" + lang + "&order_number=" + paymentId + "&user_id=" + App.session.getString(P.user_id);
        H.log("Print url", url);
        webView.loadUrl(url);

    }

    @Override
    protected void attachBaseContext(Context base) {
        // This keeps the base context passed in, which createWebPrintJob uses to look up the
        // PrintManager.
        this.context = base;
        super.attachBaseContext(base);
    }

    private void createWebPrintJob(WebView webView) {

        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) context
                .getSystemService(Context.PRINT_SERVICE);

        // The same name labels both the adapter's document and the print job.
        String jobName = getString(R.string.app_name) + " Document";

        // Get a print adapter instance
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        PrintAttributes.Builder builder = new PrintAttributes.Builder(); //setting print page size small
        builder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
        // The job asks for A6 paper with no minimum margins.
        builder.setMediaSize(PrintAttributes.MediaSize.ISO_A6);
        // A failure to start the job is logged and shown to the user.
        try {
            printManager.print(jobName, printAdapter, builder.build());
        } catch (Exception e) {
            Log.e("error", e.toString());
            MessageBox.showOkDialog(this, getString(R.string.failed), e.toString());
        }

    }


    /**
     * Both handlers take a View so that they can serve as click handlers for the layout's buttons.
     */
    public void onBack(View view) {
        finishActivity();
    }

    public void onPrintPressed(View view) {
        createWebPrintJob(webView);
    }
}
