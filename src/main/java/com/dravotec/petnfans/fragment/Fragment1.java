/*
 * Inflates the shared fragment_main layout and sets its mtextview to the fixed label "Fragment1".
 * No other state is kept besides the TextView reference, and nothing is read from arguments or
 * saved state.
 */
package com.dravotec.petnfans.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravotec.petnfans.R;

public class Fragment1 extends Fragment {
    private TextView textView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        textView = (TextView) view.findViewById(R.id.mtextview);
        textView.setText("Fragment1");
        return view;
    }
}
