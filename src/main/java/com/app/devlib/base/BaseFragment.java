/*
 * Abstract fragment base that inflates the layout id from getContentView into the public view
 * field and offers typed view lookups against it. Each onCreateView also sets the host window's
 * decor flags to full-screen layout with dark status bar icons.
 */
package com.app.devlib.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public View view;

    public abstract int getContentView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//布局延伸到状态栏、状态栏使用深色图标

        // Inflated with a null parent, so the layout params set on the root in XML are not
        // applied. The result is kept so getView(int) can search it.
        view = inflater.inflate(getContentView(), null);
        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onClick(View v) {
    }

    protected <T extends View> T getView(int resId) {
        // Works only after onCreateView has assigned view; before that the field is null.
        return this.view.findViewById(resId);
    }

    protected <T extends View> T getView(View convertView, int resId) {
        return convertView.findViewById(resId);
    }
}
