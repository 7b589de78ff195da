// Stand-in for MultiContactPicker's picker screen: that library is not served by any package
// registry here, so this small replacement covers what the app uses.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the device's contacts with check boxes. OK returns the checked ones (see
 * MultiContactPicker.obtainResult); Cancel or back returns nothing.
 */
public class MultiContactPickerActivity extends Activity {
    private List<ContactResult> contacts;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean single = intent.getBooleanExtra(MultiContactPicker.EXTRA_SINGLE, false);
        contacts = RxContacts.load(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(this);
        title.setText(intent.getStringExtra(MultiContactPicker.EXTRA_TITLE));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        title.setPadding(padding, padding, padding, padding);
        root.addView(title);

        List<String> labels = new ArrayList<>();
        for (ContactResult c : contacts) labels.add(label(c));
        listView = new ListView(this);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, labels));
        listView.setVerticalScrollBarEnabled(!intent.getBooleanExtra(MultiContactPicker.EXTRA_HIDE_SCROLLBAR, false));
        listView.setFastScrollEnabled(intent.getBooleanExtra(MultiContactPicker.EXTRA_SHOW_TRACK, false));
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finish());
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> done());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    /**
     * The name, or the first number or e-mail of a contact without one.
     */
    private static String label(ContactResult c) {
        if (!c.getDisplayName().isEmpty()) return c.getDisplayName();
        if (!c.getPhoneNumbers().isEmpty()) return c.getPhoneNumbers().get(0).getNumber();
        return c.getEmails().isEmpty() ? "" : c.getEmails().get(0);
    }

    private void done() {
        ArrayList<ContactResult> picked = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < contacts.size(); i++)
            if (checked != null && checked.get(i)) picked.add(contacts.get(i));
        setResult(RESULT_OK, new Intent().putExtra(MultiContactPicker.EXTRA_RESULT, picked));
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        int enter = getIntent().getIntExtra(MultiContactPicker.EXTRA_CLOSE_ENTER, 0);
        int exit = getIntent().getIntExtra(MultiContactPicker.EXTRA_CLOSE_EXIT, 0);
        if (enter != 0 || exit != 0) overridePendingTransition(enter, exit);
    }
}
