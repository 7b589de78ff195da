/*
 * Shows one image, whose address comes from the launching Intent, in a zoomable view loaded by
 * Picasso. It closes with the app's animations when no address is given or setting up the load
 * throws.
 */
package com.jalvano.business.common;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.adoisstudio.helper.H;
import com.jsibbold.zoomage.ZoomageView;
import com.jalvano.business.R;
import com.squareup.picasso.Picasso;

public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ZoomageView imageView = findViewById(R.id.imageView);
        try {
            String url = getIntent().getStringExtra(P.url);
            // getStringExtra returns null when the extra is absent, and both null and "" close the
            // screen instead of loading.
            if (url != null && !url.isEmpty()) {
                Picasso.get().load(url).into(imageView);
            } else {
                finish();
                this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            }
        } catch (Exception e) {
            H.showMessage(this, getString(R.string.err_image_loading_failed));
            finish();
            this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * It is public and takes a View, so a layout click handler can send taps down the same back
     * path.
     */
    public void onBack(View v) {
        onBackPressed();
    }
}
