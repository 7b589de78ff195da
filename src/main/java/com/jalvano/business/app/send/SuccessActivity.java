/*
 * Shows the outcome of sending one or more bills and offers ways to pass them on. onCreate parses
 * the send result from the P.data extra, then derives from its result list the comma-joined bill
 * ids, the recipient names, the names of recipients with a mobile number and whether any recipient
 * has one; the share, copy and resend paths read these fields later. With one recipient it shows
 * the payment link and, after 1.5 seconds, opens either the system share sheet or the share option
 * dialog. With several it hides the link, turns the share button into Done and offers the dialog
 * only if someone has a mobile. The dialog's choices lead to WhatsApp or to a resend through the
 * server.
 */
package com.jalvano.business.app.send;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.jalvano.business.common.ShareOptionDialog;

public class SuccessActivity extends MyBaseActivity {
    private LoadingDialog loadingDialog;
    private Json sendResult;
    private String billIds;
    private String link;
    private String shareMessage;
    private String recipientNames;
    /**
     * Recipients from the send result; its size decides between the single and multiple paths in
     * onCreate and onShare.
     */
    private JsonList users = new JsonList();
    private String smsRecipientNames;
    private boolean haveMobile = false;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success);
        loadingDialog = new LoadingDialog(this);
        // Missing or unparseable data closes the screen. The return stops the rest of onCreate
        // from running with a null sendResult.
        try {
            sendResult = new Json(getIntent().getStringExtra(P.data));
        } catch (Exception e) {
            finish();
            return;
        }

        users = sendResult.getJsonList(P.result);
        billIds = "";
        // Ids are joined with commas and no spaces: ids 5 and 9 give "5,9", the form sendSms posts
        // as P.id.
        for (Json j : users) {
            if (billIds.isEmpty()) {
                billIds = j.getString(P.id);
            } else {
                billIds = billIds + "," + j.getString(P.id);
            }
        }

        recipientNames = "";
        // Names are joined with a comma and a space for the heading, so two recipients A and B
        // give "A, B".
        for (Json j : users) {
            if (recipientNames.isEmpty()) {
                recipientNames = j.getString(P.name);
            } else {
                recipientNames = recipientNames + ", " + j.getString(P.name);
            }
        }

        smsRecipientNames = "";
        // Only recipients with a non-empty mobile are named here, because sendSms reports its
        // success with this list.
        for (Json j : users) {
            if (!j.getString(P.mobile_number).isEmpty()) {
                if (smsRecipientNames.isEmpty()) {
                    smsRecipientNames = j.getString(P.name);
                } else {
                    smsRecipientNames = smsRecipientNames + ", " + j.getString(P.name);
                }
            }
        }

        // Stops at the first recipient that has a mobile; only the multiple-recipient branch reads
        // the flag.
        for (Json j : users) {
            if (!j.getString(P.mobile_number).isEmpty()) {
                haveMobile = true;
                break;
            }
        }

        if (users.size() == 1) {
            Json user = users.get(0);

            // link, shareMessage and mobile are assigned only in this branch.
            link = user.getString(P.share_link);
            shareMessage = sendResult.getString(P.share_message);
            mobile = user.getString(P.mobile_number);

            ((TextView) findViewById(R.id.great_news)).setText(getString(R.string.great_news_bill_sent) + " " + recipientNames);
            ((TextView) findViewById(R.id.payment_link)).setText(link);

            // The 1.5 second delay lets the success screen show first, and isFinishing skips the
            // follow-up if the user has already left. Without a mobile the plain share sheet
            // opens; with one, the option dialog opens with type 0.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    if (mobile.isEmpty()) {
                        onShare(null);
                    } else {
                        showShareOption(0);
                    }
                }
            }, 1500);

        } else {

            ((TextView) findViewById(R.id.great_news)).setText(getString(R.string.great_news_bills_sent) + " " + recipientNames);

            findViewById(R.id.btnCopy).setVisibility(View.GONE);
            findViewById(R.id.payment_link).setVisibility(View.GONE);
            findViewById(R.id.payment_link1).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btnShare)).setText(R.string.done);

            // With several recipients nothing opens on its own unless at least one recipient has a
            // mobile; the dialog then gets type 1.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;
                    if (haveMobile) {
                        showShareOption(1);
                    }
                }
            }, 1500);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    private void showShareOption(int chatType) {
        new ShareOptionDialog(this, chatType, new ShareOptionDialog.OnShareOptionListener() {
            @Override
            public void onOptionChoose(int index) {
                // Index 1 opens WhatsApp and index 2 resends by SMS; any other index does nothing.
                if (index == 1) {
                    openWhatsapp();
                } else if (index == 2) {
                    sendSms();
                }
            }
        }).show();
    }

    private void sendSms() {
        Json request = S.getRequest();
        // All bills go in one request through their comma-joined ids, with the link expiry fields
        // copied from the original send result.
        request.addString(P.id, billIds);
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.link_expired_status, sendResult.getString(P.link_expired_status));
        request.addString(P.link_expired_on, sendResult.getString(P.link_expired_on));
        Api.newApi(this, S.url_resend_bill)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    @Override
                    public void onSuccess(Json json) {
                        // A false status shows the server's message; on success the heading is
                        // replaced with the SMS confirmation and the names of the recipients who
                        // have a mobile.
                        if (!json.getBoolean(P.status)) {
                            MessageBox.showOkDialog(SuccessActivity.this, getString(R.string.failed), json.getString(P.message));
                            return;
                        }

                        ((TextView) findViewById(R.id.great_news)).setText(getString(R.string.sms_sent_successfully_to) + " " + smsRecipientNames);
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(SuccessActivity.this, getString(R.string.failed), getString(R.string.errNetwork));
                    }
                })
                .run("Resent bill");
    }

    private void openWhatsapp() {
        // The number gets the +965 prefix and the message is URL-encoded; for example, mobile
        // 12345678 becomes phone=+96512345678. If no app can open the link, a short message is
        // shown instead.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s&text=%s", "+965" + mobile, Uri.encode(shareMessage))));
        if (sendIntent.resolveActivity(getPackageManager()) == null) {
            H.showMessage(this, "Whatsapp not found.");
        } else {
            startActivity(sendIntent);
        }
    }

    public void onCopy(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The clip is labelled Payment Link and holds the single recipient's link.
        ClipData clip = ClipData.newPlainText("Payment Link", link);
        clipboard.setPrimaryClip(clip);
        H.showMessage(this, getString(R.string.payment_link_copied));
    }

    public void onShare(View view) {
        // With several recipients the button reads Done, so it only closes the screen.
        if (users.size() > 1) {
            onBackPressed();
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        shareIntent.setType("text/plain");
        // Shares the server's share message as plain text, and the user picks the target app.
        startActivity(shareIntent);

        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onOpen(View view) {
        try {
            // The tapped view's own text is used as the URL. Any failure, such as no app able to
            // open it, is ignored.
            String url = ((TextView) view).getText().toString();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (Exception e) {
        }
    }
}
