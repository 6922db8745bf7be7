/*
 * Supplies a ViewPager with one fragment per picture path. addAll appends paths and tells the
 * pager to refresh. getItem builds a new ImageFragment and puts its path in the arguments Bundle.
 * The fragment then makes a plain ImageView that HttpUtils fills from that path.
 * FragmentStatePagerAdapter may destroy and later recreate fragments, so the path lives in the
 * arguments, which survive that, rather than in a field.
 */
package com.selvero.hazard.report.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selvero.base.fragment.BaseFragment;
import com.selvero.base.http.HttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page a picture of the report, loaded from the server by its file path.
 */
public class SlidePagerAdapter extends FragmentStatePagerAdapter {

    private final List<String> paths = new ArrayList<String>();

    public SlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends after the existing paths, so pages already shown keep their positions.
     * notifyDataSetChanged makes the pager read the new count.
     */
    public void addAll(List<String> files) {
        paths.addAll(files);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("path", paths.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    /**
     * It is static nested so the framework can recreate it with its no-argument constructor. It
     * relies on getItem having set the "path" argument.
     */
    public static class ImageFragment extends BaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            HttpUtils.getInstance().loadImage(getArguments().getString("path")).into(imageView);
            return imageView;
        }
    }
}
