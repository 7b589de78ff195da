package com.jalvano.business.app.home.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.jalvano.business.R;

/**
 * One tour slide. Slide 7 also shows the last-slide box with the Get Start button and the
 * don't-show checkbox.
 */
public class TourFragment extends Fragment implements View.OnClickListener {

    public interface OnTourFragmentListener {
        void onGetStartPressed(boolean dontShowAgain);
        void onLeftRightPressed(boolean isLeft);
    }

    private OnTourFragmentListener listener;

    /**
     * This starts as the slide number (1 to 7) and is overwritten with a drawable id in
     * onCreateView. Any other number is passed to setImageResource unchanged.
     */
    private int index = 1;
    private boolean fromProfile = false;

    /**
     * The values live in fields, not in fragment arguments, so a fragment the system recreates
     * gets index 1, fromProfile false and no listener.
     */
    public static TourFragment newInstance(int index, boolean fromProfile, OnTourFragmentListener listener) {
        TourFragment tourFragment = new TourFragment();
        tourFragment.index = index;
        tourFragment.fromProfile = fromProfile;
        tourFragment.listener = listener;
        return tourFragment;
    }

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached and reused, so the switch that replaces index runs only once. A
        // second run would read a drawable id as a slide number.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_tour, container, false);
            view.findViewById(R.id.boxLastSlide).setVisibility(View.GONE);
            view.findViewById(R.id.btnLeftSide).setOnClickListener(this);
            view.findViewById(R.id.btnRightSide).setOnClickListener(this);
            view.findViewById(R.id.btnGetStart).setOnClickListener(this);

            switch (index) {
                case 1:
                    index = R.drawable.tour1;
                    break;
                case 2:
                    index = R.drawable.tour2;
                    break;
                case 3:
                    index = R.drawable.tour3;
                    break;
                case 4:
                    index = R.drawable.tour4;
                    break;
                case 5:
                    index = R.drawable.tour5;
                    break;
                case 6:
                    index = R.drawable.tour6;
                    break;
                case 7:
                    index = R.drawable.tour7;
                    view.findViewById(R.id.boxLastSlide).setVisibility(View.VISIBLE);
                    break;
            }

            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(index);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnGetStart) {
            // this.view is the inflated root. The parameter is the button that was clicked.
            listener.onGetStartPressed(((CheckBox) this.view.findViewById(R.id.cbDontShow)).isChecked());
        }
        if (view.getId() == R.id.btnLeftSide) {
            listener.onLeftRightPressed(true);
        }
        if (view.getId() == R.id.btnRightSide) {
            listener.onLeftRightPressed(false);
        }
    }
}
