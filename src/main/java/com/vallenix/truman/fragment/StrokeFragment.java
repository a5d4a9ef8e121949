/*
 * Shows the pen strokes drawn on one keynote page in a StrokeView. The fragment keeps a single
 * stroke list. A loader fills it from GetStrokeListApi for the current course, room, keynote, page
 * and stroke id, and onSyncStroke appends live strokes to it. When the page changes, onKeynoteInfo
 * clears it and reloads. Each change hands the whole list to the view and invalidates it so the
 * view redraws.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.delegate.context.FbContextDelegate;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.loader.FbLoaderCallback;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.api.GetStrokeListApi;
import com.vallenix.truman.data.Stroke;
import com.vallenix.truman.ui.StrokeView;

import java.util.ArrayList;
import java.util.List;

public class StrokeFragment extends BaseFragment {


	private static final String TAG = "StrokeFragment";

	private static final String ARG_ROOM_ID = "roomId";
	private static final String ARG_KEYNOTE_ID = "keynoteId";
	private static final String ARG_PAGE_INDEX = "pageIndex";
	private static final String ARG_STROKE_ID = "strokeId";

	/**
	 * This is read once, when the fragment object is built, so the course comes from AppConfig
	 * rather than from the arguments.
	 */
	private int courseId = AppConfig.getInstance().getCourseSet().getId();
	private int roomdId;
	private int keynoteId;
	private int pageIndex;
	private long strokeId;
	private List<Stroke> strokes;

	public StrokeFragment() {}

	public static StrokeFragment newInstance(int roomdId, int keynoteId, int pageIndex, long strokeId) {
		StrokeFragment fragment = new StrokeFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ROOM_ID, roomdId);
		args.putInt(ARG_KEYNOTE_ID, keynoteId);
		args.putInt(ARG_PAGE_INDEX, pageIndex);
		args.putLong(ARG_STROKE_ID, strokeId);
		fragment.setArguments(args);
		return fragment;
	}

	@ViewId(R.id.stroke_view)
	StrokeView strokeView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			roomdId = getArguments().getInt(ARG_ROOM_ID);
			keynoteId = getArguments().getInt(ARG_KEYNOTE_ID);
			pageIndex = getArguments().getInt(ARG_PAGE_INDEX);
			strokeId = getArguments().getLong(ARG_STROKE_ID);
		}

		// The list must exist before the loader is set up, because saveData, getData and
		// onSyncStroke all work on it.
		strokes = new ArrayList<Stroke>();
		initLoader(savedInstanceState);
	}

	public void onSyncStroke(Stroke stroke) {
		L.d(TAG, "onSyncStroke");

		strokes.add(stroke);
		strokeView.setStrokes(strokes);
		strokeView.invalidate();
	}

	public void onEraseStroke(int pageIndex) {
		L.d(TAG, "onEraseStroke");
		strokes.clear();
		strokeView.setStrokes(strokes);
		strokeView.invalidate();
	}

	public void onKeynoteInfo(int keynoteId, int pageIndex, long strokeId) {
		this.keynoteId = keynoteId;
		this.pageIndex = pageIndex;
		this.strokeId = strokeId;

		// Clearing first makes the old page's strokes vanish at once, instead of staying on screen
		// until the new load ends.
		onEraseStroke(pageIndex);
		// This uses the same loader id 2 as initLoader, so the existing loader is replaced and
		// innerLoadData runs again with the fields just set.
		mContextDelegate.getLoaderManager().restartLoader(2, null, loaderCallback);
	}

	@Override
	protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stroke, container, false);
	}

	private void initLoader(final Bundle savedInstanceState) {
		mContextDelegate.getLoaderManager().initLoader(2, savedInstanceState, loaderCallback);
	}

	protected FbLoaderCallback<List<Stroke>> loaderCallback = new FbLoaderCallback<List<Stroke>>() {

		@Override
		protected FbContextDelegate getContextDelegate() {
			return mContextDelegate;
		}

		@Override
		protected Class<? extends FbProgressDialogFragment> getDialogClass() {
			return null;
		}

		@Override
		protected List<Stroke> innerLoadData() throws Exception {
			List<Stroke> response = null;
			// If any id is negative, no request is made and null is returned, which saveData turns
			// into an empty list.
			if (courseId >= 0 && roomdId >= 0 && keynoteId >= 0 && pageIndex >= 0) {
				GetStrokeListApi getStrokeListApi = new GetStrokeListApi(courseId, roomdId, keynoteId, pageIndex, strokeId);
				response = getStrokeListApi.syncCall(getFbActivity());
			}
			return response;
		}

		@Override
		protected void saveData(List<Stroke> data) {
			if (data == null) {
				// On null the current list is emptied in place rather than replaced, so the view
				// never gets a null list.
				strokes.clear();
			} else {
				// A non-null result replaces the list reference, and later onSyncStroke calls
				// append to this new list.
				strokes = data;
			}
		}

		@Override
		protected List<Stroke> getData() {
			return strokes;
		}

		@Override
		protected void onLoaded() {
			strokeView.setStrokes(strokes);
			strokeView.invalidate();
		}

	};
}
