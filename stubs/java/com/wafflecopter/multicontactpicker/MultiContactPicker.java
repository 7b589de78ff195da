// Stand-in for MultiContactPicker: that library is not served by any package registry here, so
// this small replacement covers what the app uses.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens MultiContactPickerActivity for a result and reads the picked contacts back out of it.
 */
public class MultiContactPicker {
    static final String EXTRA_TITLE = "picker_title";
    static final String EXTRA_SINGLE = "picker_single_choice";
    static final String EXTRA_HIDE_SCROLLBAR = "picker_hide_scrollbar";
    static final String EXTRA_SHOW_TRACK = "picker_show_track";
    static final String EXTRA_CLOSE_ENTER = "picker_close_enter";
    static final String EXTRA_CLOSE_EXIT = "picker_close_exit";
    static final String EXTRA_RESULT = "picker_result";

    /**
     * The picked contacts, in list order; empty when there are none.
     */
    @SuppressWarnings("unchecked")
    public static List<ContactResult> obtainResult(Intent data) {
        Object result = data == null ? null : data.getSerializableExtra(EXTRA_RESULT);
        return result instanceof List ? (List<ContactResult>) result : new ArrayList<ContactResult>();
    }

    /**
     * Picker options. The colour options and the loading type only style the original library's
     * search box and fast-scroll bubble, which this picker does not have.
     */
    public static class Builder {
        private final Activity activity;
        private final Intent intent;
        private int openEnter, openExit;

        public Builder(Activity activity) {
            this.activity = activity;
            intent = new Intent(activity, MultiContactPickerActivity.class);
        }

        public Builder hideScrollbar(boolean hide) {
            intent.putExtra(EXTRA_HIDE_SCROLLBAR, hide);
            return this;
        }

        /**
         * Shows the fast-scroll track beside the list.
         */
        public Builder showTrack(boolean show) {
            intent.putExtra(EXTRA_SHOW_TRACK, show);
            return this;
        }

        public Builder searchIconColor(int color) {
            return this;
        }

        /**
         * 0 picks any number of contacts, 1 a single one.
         */
        public Builder setChoiceMode(int mode) {
            intent.putExtra(EXTRA_SINGLE, mode == 1);
            return this;
        }

        public Builder handleColor(int color) {
            return this;
        }

        public Builder bubbleColor(int color) {
            return this;
        }

        public Builder setTitleText(String title) {
            intent.putExtra(EXTRA_TITLE, title);
            return this;
        }

        public Builder setLoadingType(int type) {
            return this;
        }

        public Builder limitToColumn(LimitColumn column) {
            return this;
        }

        /**
         * Transitions for opening (enter, exit) and closing (enter, exit) the picker.
         */
        public Builder setActivityAnimations(int openEnter, int openExit, int closeEnter, int closeExit) {
            this.openEnter = openEnter;
            this.openExit = openExit;
            intent.putExtra(EXTRA_CLOSE_ENTER, closeEnter).putExtra(EXTRA_CLOSE_EXIT, closeExit);
            return this;
        }

        public void showPickerForResult(int requestCode) {
            activity.startActivityForResult(intent, requestCode);
            if (openEnter != 0 || openExit != 0) activity.overridePendingTransition(openEnter, openExit);
        }
    }
}
