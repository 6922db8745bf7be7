/*
 * Empty support-library Fragment subclass; it adds no members to Fragment.
 */
package com.selvero.base.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

}
