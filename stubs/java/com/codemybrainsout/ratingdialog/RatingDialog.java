// Stand-in for codemybrainsout's smart-app-rate RatingDialog: it is served only for the
// pre-AndroidX support library, which is not served here, so this small replacement covers what
// the app uses.
package com.codemybrainsout.ratingdialog;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

/**
 * Asks for a star rating once, on the Nth call of show() (the Nth session). A rating at or above
 * the threshold opens the app's store page; a lower one shows a feedback box whose submit hands
 * the text to the form listener.
 */
public class RatingDialog {
    private static final String PREFS = "rating_dialog";
    private static final String SESSIONS = "session_count";

    private final Context context;
    private final int threshold;
    private final int session;
    private final Builder.RatingDialogFormListener formListener;

    private RatingDialog(Builder builder) {
        context = builder.context;
        threshold = builder.threshold;
        session = builder.session;
        formListener = builder.formListener;
    }

    /**
     * Counts this session and shows the dialog if it is the Nth one.
     */
    public void show() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = preferences.getInt(SESSIONS, 0);
        if (count > session) return;
        preferences.edit().putInt(SESSIONS, ++count).apply();
        if (count != session) return;

        boolean arabic = "ar".equals(context.getResources().getConfiguration().locale.getLanguage());
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        LinearLayout.LayoutParams starsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        starsParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
        layout.addView(ratingBar, starsParams);

        final EditText feedback = new EditText(context);
        feedback.setHint(arabic ? "أخبرنا بما يمكننا تحسينه" : "Tell us what we could do better");
        feedback.setVisibility(View.GONE);
        layout.addView(feedback);

        final Button submit = new Button(context);
        submit.setText(arabic ? "إرسال" : "Submit");
        submit.setVisibility(View.GONE);
        layout.addView(submit);

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(arabic ? "كيف كانت تجربتك مع التطبيق؟" : "How was your experience with the app?")
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (rating <= 0) return;
            if (rating >= threshold) {
                dialog.dismiss();
                openStorePage();
            } else {
                feedback.setVisibility(View.VISIBLE);
                submit.setVisibility(View.VISIBLE);
            }
        });
        submit.setOnClickListener(v -> {
            String text = feedback.getText().toString().trim();
            if (text.isEmpty()) return;
            dialog.dismiss();
            if (formListener != null) formListener.onFormSubmitted(text);
        });
        dialog.show();
    }

    private void openStorePage() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store on this device
        }
    }

    public static class Builder {

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        private final Context context;
        private int threshold = 1;
        private int session = 1;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Ratings below this number ask for feedback instead of opening the store page.
         */
        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        /**
         * The session (call of show()) on which the dialog appears.
         */
        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            formListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
