package com.jalvano.business.auth;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalvano.business.R;

/**
 * One onboarding slide. Positions 1 to 3 set their own background, icon, title and text. Any other
 * position keeps the layout's defaults.
 */
public class SlideFragment extends Fragment {
    private int position;
    private View view;

    private View image;
    private View title;
    private View desc;

    public SlideFragment() {

    }

    /**
     * The position goes into the arguments, which the system hands back to an instance it
     * recreates through the empty constructor (rotation, process death).
     */
    public static SlideFragment newInstance(int position) {
        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once per instance and reused whenever the fragment's view is
        // created again.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_slide, container, false);
        }
        image = view.findViewById(R.id.slide_image);
        title = view.findViewById(R.id.title);
        desc = view.findViewById(R.id.description);
        position = getArguments().getInt("position");
        if (position == 1) {
            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.bg_slide1);
            ((ImageView) view.findViewById(R.id.slide_image)).setImageResource(R.drawable.icon_slide_1);
            ((TextView) view.findViewById(R.id.title)).setText(R.string.slide1_title);
            ((TextView) view.findViewById(R.id.description)).setText(R.string.slide1_desc);
        } else if (position == 2) {
            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.bg_slide2);
            ((ImageView) view.findViewById(R.id.slide_image)).setImageResource(R.drawable.icon_slide_2);
            ((TextView) view.findViewById(R.id.title)).setText(R.string.slide2_title);
            ((TextView) view.findViewById(R.id.description)).setText(R.string.slide2_desc);
        } else if (position == 3) {
            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.bg_slide3);
            ((ImageView) view.findViewById(R.id.slide_image)).setImageResource(R.drawable.icon_slide_3);
            ((TextView) view.findViewById(R.id.title)).setText(R.string.slide3_title);
            ((TextView) view.findViewById(R.id.description)).setText(R.string.slide3_desc);
        }
        return view;
    }

    /**
     * An offset of 0 leaves the slide in place and opaque, and 1 makes it fully transparent. With
     * width 1080 and offset 0.5, the image moves 108 px, the title 216 px and the text 324 px,
     * each at alpha 0.5. Before onCreateView has run, nothing happens.
     */
    public void update(float offset, int width) {
        Log.e("Offset", "" + offset);
        if(view == null)return;
        // parallax: each element moves at a different speed and fades out
        image.setTranslationX((float) (0.2 * width * offset));
        title.setTranslationX((float) (0.4 * width * offset));
        desc.setTranslationX((float) (0.6 * width * offset));
        image.setAlpha(1 - offset);
        title.setAlpha(1 - offset);
        desc.setAlpha(1 - offset);
    }
}
