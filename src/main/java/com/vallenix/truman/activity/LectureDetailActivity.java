/*
 * Shows one lecture passed in the launching intent, lets a logged-in user buy or claim it, and
 * keeps its paid state current. onCreate renders the lecture, creates mHandler, wires the buy
 * button and registers a local receiver; onStart then refetches the lecture from the server on
 * every start. Paid lectures go to PayActivity, and a local "buy_succ" broadcast for the same
 * lecture id later marks this screen as paid. Free lectures run PayFreeTask in the background. The
 * receiver and the task both report back only through messages to mHandler, so their UI updates
 * run on the thread that created it.
 */
package com.vallenix.truman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.LectureDetailApi;
import com.vallenix.truman.api.PayFreeApi;
import com.vallenix.truman.api.PayGenOrderId;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.PayOrder;
import com.vallenix.truman.fragment.LectureDetailFragment;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.ui.adapter.LectureDetailView;
import com.vallenix.truman.ui.bar.BackBar;
import com.vallenix.truman.util.ActivityUtils;
import com.umeng.analytics.MobclickAgent;

public class LectureDetailActivity extends BaseActivity {

	/**
	 * Message codes for mHandler: BUY_SUCC comes from paySuccReceiver, while BUY_FREE_SUCC and
	 * BUY_FREE_ERROR come from PayFreeTask.
	 */
	private static final int BUY_SUCC = 1;
	private static final int BUY_FREE_SUCC = 2;
	private static final int BUY_FREE_ERROR = 3;
	private static final String TAG = "LectureDetailActivity";

	@ViewId(R.id.title_bar)
	private BackBar titleBar;
	@ViewId(R.id.lecture_info_container)
	private ViewGroup lectureInfoContainer;
	private LectureDetailView lectureInfoView;

	private Lecture mLecture;
	private Handler mHandler;
    private PayFreeTask mPayFreeTask;

    /**
     * Registered at the end of onCreate and removed in onDestroy, so it only listens while this
     * activity exists.
     */
    private BroadcastReceiver paySuccReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("buy_succ".equals(intent.getAction())) {
                int lectureId = intent.getIntExtra("key.lecture.id", 0);
                // A broadcast without the extra reads as id 0, so it matches only a lecture whose
                // id is 0; broadcasts for other lectures are ignored.
                if (lectureId == mLecture.getId()) {
                    mHandler.sendEmptyMessage(BUY_SUCC);
                }
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getData();
		// getData has already called finish here; returning skips all view and listener setup for
		// a missing lecture.
		if (mLecture == null) {
			return;
		}
		titleBar.setTitle(R.string.lecture_detail_title);
		lectureInfoView = new LectureDetailView(getActivity());
		lectureInfoContainer.addView(lectureInfoView);
		lectureInfoView.render(mLecture);
		LectureDetailFragment detailFragment = LectureDetailFragment
				.newInstance(mLecture);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.lecture_detail_container, detailFragment).commit();

		// Must run before the buy button and the receiver are wired below, because both paths post
		// to mHandler and would hit a null handler otherwise.
		initHandler();

		lectureInfoView.getBuyBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who are not logged in are sent to login and nothing is bought; free
                // lectures are claimed in place, and paid ones open PayActivity with the lecture.
                if (UserLogic.getInstance().isUserLogin()) {
                    if (mLecture.isFree()) {
                        payFree();
                    } else {
                        Intent intent = new Intent(LectureDetailActivity.this, PayActivity.class);
                        intent.putExtra("lecture", mLecture);
                        startActivity(intent);
                    }
                } else {
                    ActivityUtils.toLogin(getActivity());
                }
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("buy_succ");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paySuccReceiver, intentFilter);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from PayActivity, so the rendered lecture is
        // replaced with the server copy each time.
        reloadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "lecture_detail");
    }

    @Override
	protected int getLayoutId() {
		return R.layout.activity_lecture_detail;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (mPayFreeTask != null) {
            mPayFreeTask.cancel(true);
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paySuccReceiver);
	}

	private void initHandler() {
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean ret = false;
				// Each case returns false, and BUY_FREE_ERROR falls through into the empty
				// default.
				switch (msg.what) {
				case BUY_SUCC:
					buySucc();
					break;
                case BUY_FREE_SUCC:
                    buySucc();

                    L.d(TAG, "orderId: " + msg.obj);
                    Intent intent = new Intent(getActivity(), PayActivity.class);
                    intent.putExtra("AREA", 2);
                    intent.putExtra("lecture", mLecture);
                    // The cast holds because PayFreeTask puts payOrder.getId() into obj, boxed by
                    // obtainMessage.
                    intent.putExtra("orderId", (Integer) msg.obj);
                    startActivity(intent);
                    break;
                case BUY_FREE_ERROR:
                    mContextDelegate.dismissDialog(PayDialog.class);
                    UIUtils.toast(getActivity(), R.string.pay_erro_tip);
			    default:
					break;
				}
				return ret;
			}
		});
	}

	/**
	 * Sets the paid flag only on the local copy and re-renders it; the next reloadData overwrites
	 * it with whatever the server returns.
	 */
	public void buySucc() {
        mContextDelegate.dismissDialog(PayDialog.class);
		mLecture.setPaid(true);
		lectureInfoView.render(mLecture);
	}

	private void getData() {
		// Sets mLecture to null when the extra is absent, which onCreate checks right after this
		// call.
		mLecture = getIntent().getParcelableExtra("lecture");
		if (mLecture == null) {
			finish();
		}
	}
	
	private void reloadData() {
        // Request for the current lecture id; on success the whole mLecture object is swapped and
        // redrawn, so earlier local changes are lost.
        LectureDetailApi api = new LectureDetailApi(mLecture.getId()) {

			@Override
			protected void onSuccess(Lecture lecture) {
				super.onSuccess(lecture);
				mLecture = lecture;
				lectureInfoView.render(mLecture);
			}
			
		};

        api.call(getActivity());
    }

    private void payFree() {
        // The progress dialog stays up until buySucc or the error message dismisses it, and any
        // earlier task is cancelled so at most one claim runs.
        mContextDelegate.showDialog(PayDialog.class);
        if (mPayFreeTask != null) {
            mPayFreeTask.cancel(true);
        }
        mPayFreeTask = new PayFreeTask();
        mPayFreeTask.execute();
    }

    public static class PayDialog extends FbProgressDialogFragment {

        @Override
        protected String getMessage() {
            return getString(R.string.pay_progress);
        }
    }


    public class PayFreeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Both calls block on this background thread, in order: an order id is created
                // first, then the free purchase is made. If either throws, no success message is
                // sent.
                PayGenOrderId payGenOrderIdApi = new PayGenOrderId(mLecture.getId());
                PayOrder payOrder = payGenOrderIdApi.syncCall(getActivity());
                PayFreeApi payFreeApi = new PayFreeApi(mLecture.getId());
                payFreeApi.syncCall(getActivity());
                mHandler.sendMessage(mHandler.obtainMessage(BUY_FREE_SUCC, payOrder.getId()));
                return null;
            } catch (ApiException e) {
                e.printStackTrace();
            } catch (RequestAbortedException e) {
                e.printStackTrace();
            }
            // A task cancelled by a newer claim or by onDestroy reports nothing.
            if (!isCancelled()) {
                mHandler.sendEmptyMessage(BUY_FREE_ERROR);
            }
            return null;
        }
    }
}
