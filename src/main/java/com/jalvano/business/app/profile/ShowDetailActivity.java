/*
 * Shows a read-only detail screen for one record held in App.session, under the key passed in the
 * launching Intent, in one of two modes chosen by the for_commission extra. In the plain mode,
 * setup turns each field entry into a row according to its input type and then appends image rows
 * for the child elements of chosen select options. In the commission mode, setupForCommission
 * fills a second container with debit and credit rates paired by title. The edit button opens
 * EditDetailActivity with the same session key, and a RESULT_OK from it rebuilds the rows in the
 * current mode and passes RESULT_OK on.
 */
package com.jalvano.business.app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.ImageViewerActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.squareup.picasso.Picasso;

public class ShowDetailActivity extends MyBaseActivity {


    /**
     * Key into App.session for the record shown; both setup paths and the edit screen read the
     * record through it.
     */
    private String sessionKey = "";
    private String title = "";
    private String url = "";
    private boolean isApi = false;
    /**
     * Overwritten in onCreate, where a missing hide_blank extra counts as true, so blank values
     * are skipped unless the caller passes false.
     */
    private boolean hideBlank = false;
    private boolean warn = false;
    /**
     * Container the rows are added to; setupForCommission repoints it to list1, which
     * onActivityResult relies on when clearing.
     */
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_detail);


        try {
            sessionKey = getIntent().getStringExtra(P.data);
            // Without a session key there is nothing to show, so the screen closes before reading
            // any other extra.
            if (sessionKey == null) {
                finish();
                overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                return;
            }

            // Concatenating with "" turns a missing extra into the text "null" rather than a null
            // reference.
            title = "" + getIntent().getStringExtra(P.title);
            url = "" + getIntent().getStringExtra(P.url);
            isApi = getIntent().getBooleanExtra(P.is_api, false);
            hideBlank = getIntent().getBooleanExtra(P.hide_blank, true);
            warn = getIntent().getBooleanExtra(P.warn, false);


            // Editing is hidden unless the caller opts in with can_edit.
            if (!getIntent().getBooleanExtra(P.can_edit, false)) {
                findViewById(R.id.btnEdit).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.title)).setText(title);

            list = findViewById(R.id.list);
            if (getIntent().getBooleanExtra(P.for_commission, false))
                setupForCommission();
            else
                setup();
        } catch (Exception e) {
            // Any exception while reading extras or building rows closes the screen instead of
            // leaving it half filled.
            finish();
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            return;
        }

        // Reached only when the try block finished normally; for the KYC flow the editor opens at
        // once and this screen closes behind it.
        if (getIntent().getBooleanExtra(P.from_kyc, false)) {
            onEdit(null);


            finish();
        }


    }

    /**
     * Makes two passes over the same field list: the first adds one row per field, the second
     * appends image rows for child elements, so all child images come after every ordinary row.
     * list1 is hidden because this mode uses only list.
     */
    private void setup() {
        findViewById(R.id.list1).setVisibility(View.GONE);
        JsonList fields = App.session.getJson(sessionKey).getJsonList(P.field);

        for (Json model : fields) {

            // A blank value is skipped only when hideBlank is set; with it off, an empty field
            // still gets a row.
            if (model.getString(P.value).isEmpty() && hideBlank) {
                continue;
            }

            // A file field named user_profile never gets a row, whatever its value.
            if (model.getString(P.inputType).equals("file") && model.getString(P.key_name).equals("user_profile")) {
                continue;
            }

            View view = LayoutInflater.from(this).inflate(R.layout.list_item_show_details, null, false);

            ((TextView) view.findViewById(R.id.title))
                    .setText(model.getString(P.title));

            // Every optional part is hidden first, and then only the parts the input type needs
            // are turned back on.
            view.findViewById(R.id.iconFlag).setVisibility(View.GONE);
            view.findViewById(R.id.textCode).setVisibility(View.GONE);
            view.findViewById(R.id.imageCard).setVisibility(View.GONE);
            view.findViewById(R.id.value1).setVisibility(View.GONE);

            if (model.getString(P.inputType).equals("phonenumber")) {
                view.findViewById(R.id.iconFlag).setVisibility(View.VISIBLE);
                view.findViewById(R.id.textCode).setVisibility(View.VISIBLE);
            }
            if (model.getString(P.inputType).equals("file")) {
                view.findViewById(R.id.value).setVisibility(View.GONE);
                view.findViewById(R.id.imageCard).setVisibility(View.VISIBLE);
                ImageView image = view.findViewById(R.id.image);
                // The image URL travels in the view's tag so the click listener can read it back
                // and hand it to ImageViewerActivity.
                image.setTag(model.getString(P.value));
                image.setClickable(true);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("img clicked", "also " + v.getTag());
                        startActivity(new Intent(ShowDetailActivity.this, ImageViewerActivity.class)
                                .putExtra(P.url, (String) v.getTag())
                        );
                        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                    }
                });
                // If the load call throws, the row keeps an image view with no picture and no
                // placeholder.
                try {
                    Picasso.get().load(model.getString(P.value)).placeholder(R.drawable.icon_missing).into(image);
                } catch (Exception ignored) {
                }
            } else if (model.getString(P.inputType).equals("select") || model.getString(P.inputType).equals("multiselect")) {

                // The field value holds the chosen option keys separated by commas, and the labels
                // of the matching options are joined with ", "; for example a value "2,5" with
                // options 2 and 5 labelled A and B shows "A, B".
                String value = "";
                for (Json selectModel : model.getJsonList(P.select_value)) {
                    if (isSelected(selectModel.getString(P.key), model.getString(P.value))) {
                        if (value.isEmpty())
                            value = selectModel.getString(P.value);
                        else
                            value += ", " + selectModel.getString(P.value);
                    }
                }

                ((TextView) view.findViewById(R.id.value))
                        .setText(value);


            } else {
                if (model.getString(P.inputType).equals("date")) {
                    // Date values longer than 10 characters are cut to their first 10; shorter
                    // ones show as they are.
                    if (model.getString(P.value).length() > 10) {
                        ((TextView) view.findViewById(R.id.value))
                                .setText(model.getString(P.value).substring(0, 10));
                    } else {
                        ((TextView) view.findViewById(R.id.value))
                                .setText(model.getString(P.value));
                    }
                } else
                    ((TextView) view.findViewById(R.id.value))
                            .setText(model.getString(P.value));


                // A toggle overwrites the value text with the field title and shows the switch
                // instead of the title line; any non-zero value checks the switch.
                if (model.getString(P.inputType).equals("toggle")) {
                    view.findViewById(R.id.title).setVisibility(View.GONE);
                    view.findViewById(R.id.value1).setVisibility(View.VISIBLE);
                    ((Switch) view.findViewById(R.id.value1))
                            .setChecked(model.getInt(P.value) != 0);
                    ((TextView) view.findViewById(R.id.value))
                            .setText(model.getString(P.title));
                }
            }
            list.addView(view);

        }

        // Only single select fields reach the child rows here, under the same blank rule;
        // multiselect fields appear in the first pass but get no child images.
        for (Json model : fields) {

            if (model.getString(P.value).isEmpty() && hideBlank) {
                continue;
            }

            if (model.getString(P.inputType).equals("select")) {

                for (Json selectModel : model.getJsonList(P.select_value)) {
                    if (isSelected(selectModel.getString(P.key), model.getString(P.value))) {
                        for (Json childModel : selectModel.getJsonList(P.child_elements)) {
                            View view = LayoutInflater.from(this).inflate(R.layout.list_item_show_details, null, false);

                            ((TextView) view.findViewById(R.id.title))
                                    .setText(childModel.getString(P.title));

                            view.findViewById(R.id.iconFlag).setVisibility(View.GONE);
                            view.findViewById(R.id.textCode).setVisibility(View.GONE);
                            view.findViewById(R.id.value1).setVisibility(View.GONE);
                            // Child rows show only the title and the image, which opens full
                            // screen on tap like file rows.
                            view.findViewById(R.id.value).setVisibility(View.GONE);

                            ImageView image = view.findViewById(R.id.image);
                            image.setVisibility(View.VISIBLE);
                            image.setTag(childModel.getString(P.value));
                            image.setClickable(true);
                            image.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.e("img clicked", "also " + v.getTag());
                                    startActivity(new Intent(ShowDetailActivity.this, ImageViewerActivity.class)
                                            .putExtra(P.url, (String) v.getTag())
                                    );
                                    overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                                }
                            });
                            try {
                                Picasso.get().load(childModel.getString(P.value)).placeholder(R.drawable.icon_missing).into(image);
                            } catch (Exception ignored) {
                            }

                            list.addView(view);
                        }
                    }
                }


            }

        }
    }

    /**
     * Splits the comma-separated value and compares each part to the key ignoring case; for
     * example the key "b" matches the value "a,B".
     */
    private boolean isSelected(String key, String value) {
        String[] keys = value.split(",");
        for (String k : keys) {
            if (k.equalsIgnoreCase(key))
                return true;
        }
        return false;
    }

    /**
     * Hides the plain list and repoints list to list1. Then adds a header, one row per debit entry
     * with the credit rate of the same title beside it, and a closing contract row.
     */
    private void setupForCommission() {
        Json data = App.session.getJson(sessionKey);
        list.setVisibility(View.GONE);
        list = findViewById(R.id.list1);

        View view = LayoutInflater.from(this).inflate(R.layout.list_item_show_detail_title, null, false);
        list.addView(view);

        JsonList debitList;
        JsonList creditList;
        debitList = data.getJsonList(P.debit);
        creditList = data.getJsonList(P.credit);

        for (Json model : debitList) {
            view = LayoutInflater.from(this).inflate(R.layout.list_item_show_commission, null, false);
            String fixedValue = model.getJson(P.result).getString(P.fixed);
            fixedValue = fixedValue.trim();
            String percentValue = model.getJson(P.result).getString(P.percent);
            percentValue = percentValue.trim();

            // Blank rates show as "-", so a mixed result with fixed "5" and an empty percent reads
            // "5 + -".
            if (fixedValue.isEmpty())
                fixedValue = "-";
            if (percentValue.isEmpty())
                percentValue = "-";

            // The result key picks the format ignoring case; any other key leaves the debit text
            // as the layout sets it.
            if (model.getJson(P.result).getString(P.key).equalsIgnoreCase("mixed")) {
                ((TextView) view.findViewById(R.id.debitValue))
                        .setText(fixedValue + " + " + percentValue);
            } else if (model.getJson(P.result).getString(P.key).equalsIgnoreCase("percentage")) {
                ((TextView) view.findViewById(R.id.debitValue))
                        .setText(percentValue);
            } else if (model.getJson(P.result).getString(P.key).equalsIgnoreCase("fixed")) {
                ((TextView) view.findViewById(R.id.debitValue))
                        .setText(fixedValue);
            }

            // Credit entries are looked up by debit title, so a credit entry whose title matches
            // no debit entry is never shown.
            Json credit = findByTitle(model.getString(P.title), creditList);

            fixedValue = credit.getJson(P.result).getString(P.fixed);
            fixedValue = fixedValue.trim();
            percentValue = credit.getJson(P.result).getString(P.percent);
            percentValue = percentValue.trim();

            if (fixedValue.isEmpty())
                fixedValue = "-";
            if (percentValue.isEmpty())
                percentValue = "-";

            if (credit.getJson(P.result).getString(P.key).equalsIgnoreCase("mixed")) {
                ((TextView) view.findViewById(R.id.creditValue))
                        .setText(fixedValue + " + " + percentValue);
            } else if (credit.getJson(P.result).getString(P.key).equalsIgnoreCase("percentage")) {
                ((TextView) view.findViewById(R.id.creditValue))
                        .setText(percentValue);
            } else if (credit.getJson(P.result).getString(P.key).equalsIgnoreCase("fixed")) {
                ((TextView) view.findViewById(R.id.creditValue))
                        .setText(fixedValue);
            }

            list.addView(view);
        }

        view = LayoutInflater.from(this).inflate(R.layout.list_item_view_contract, null, false);


        // Opens the terms screen, which fetches and shows the contract text.
        view.findViewById(R.id.btnViewContract).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                H.log("btn", "view contract pressed");
                startActivity(new Intent(ShowDetailActivity.this, TNCActivity.class));
            }
        });
        list.addView(view);
    }

    /**
     * Returns the first entry whose title equals the given one ignoring case, or a new empty Json
     * when none does.
     */
    private Json findByTitle(String title, JsonList entries) {
        for (Json model : entries) {
            if (model.getString(P.title).equalsIgnoreCase(title))
                return model;
        }
        return new Json();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

    }


    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }


    /**
     * Hands the editor the session key, url, is_api and warn flags, and the from_bank_details
     * extra copied from this screen's own Intent. Request code 0 is the one onActivityResult
     * checks.
     */
    public void onEdit(View view) {
        startActivityForResult(
                new Intent(this, EditDetailActivity.class)
                        .putExtra(P.title, title)
                        .putExtra(P.url, url)
                        .putExtra(P.is_api, isApi)
                        .putExtra(P.warn, warn)
                        .putExtra(P.from_bank_details, getIntent().getBooleanExtra(P.from_bank_details, false))
                        .putExtra(P.data, sessionKey)
                , 0);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful edit the rows are rebuilt from the session entry in the mode onCreate
        // chose, and RESULT_OK is passed on to this screen's own caller. `list` is first set back
        // to the plain list, because setupForCommission moved it to list1.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Runs on whichever container is current, so in commission mode it empties list1
            // before the rebuild adds a fresh header, rows and contract button.
            list.removeAllViews();
            list = findViewById(R.id.list);
            if (getIntent().getBooleanExtra(P.for_commission, false))
                setupForCommission();
            else
                setup();
            setResult(RESULT_OK);
        }
    }
}
