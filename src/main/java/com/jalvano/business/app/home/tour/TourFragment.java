package com.jalvano.business.app.home.tour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.jalvano.business.R;
import com.jalvano.business.common.P;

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
     * This is read as the slide number (1 to 7) from the arguments and overwritten with a drawable
     * id in onCreateView. Any other number is passed to setImageResource unchanged.
     */
    private int index = 1;
    private boolean fromProfile = false;

    /**
     * The values live in fragment arguments, so a fragment the system recreates gets them back in
     * onCreateView, and the hosting activity as its listener.
     */
    public static TourFragment newInstance(int index, boolean fromProfile, OnTourFragmentListener listener) {
        TourFragment tourFragment = new TourFragment();
        Bundle args = new Bundle();
        args.putInt(P.index, index);
        args.putBoolean(P.from_profile, fromProfile);
        tourFragment.setArguments(args);
        tourFragment.listener = listener;
        return tourFragment;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached and reused, so the switch that replaces index runs only once. A
        // second run would read a drawable id as a slide number.
        if (rootView == null) {
            index = requireArguments().getInt(P.index);
            fromProfile = requireArguments().getBoolean(P.from_profile);
            if (listener == null) listener = (OnTourFragmentListener) getActivity();
            rootView = inflater.inflate(R.layout.fragment_tour, container, false);
            rootView.findViewById(R.id.boxLastSlide).setVisibility(View.GONE);
            rootView.findViewById(R.id.btnLeftSide).setOnClickListener(this);
            rootView.findViewById(R.id.btnRightSide).setOnClickListener(this);
            rootView.findViewById(R.id.btnGetStart).setOnClickListener(this);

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
                    rootView.findViewById(R.id.boxLastSlide).setVisibility(View.VISIBLE);
                    break;
            }

            ((ImageView) rootView.findViewById(R.id.imageView)).setImageResource(index);
        }

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnGetStart) {
            // rootView is the inflated root. The parameter is the button that was clicked.
            listener.onGetStartPressed(((CheckBox) rootView.findViewById(R.id.cbDontShow)).isChecked());
        }
        if (view.getId() == R.id.btnLeftSide) {
            listener.onLeftRightPressed(true);
        }
        if (view.getId() == R.id.btnRightSide) {
            listener.onLeftRightPressed(false);
        }
    }
}
