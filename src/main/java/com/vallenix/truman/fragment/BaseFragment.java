package com.vallenix.truman.fragment;

import com.vallenix.android.common.fragment.FbFragment;

/**
 * Base of the app's fragments.
 */
public abstract class BaseFragment extends FbFragment {
}
