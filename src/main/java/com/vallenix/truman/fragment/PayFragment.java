/*
 * Dialog that shows a lecture's title and price and, when the pay button is pressed, sends a
 * payment request through the WeChat SDK from a background AsyncTask. The lecture comes from the
 * fragment arguments under KEY_LECTURE in onCreate and is read when the dialog is built, so it
 * must be supplied before the dialog is shown. The SDK event-handler callbacks only log.
 */
package com.vallenix.truman.fragment;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vallenix.android.common.fragment.dialog.FbDialogFragment;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Lecture;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayFragment extends FbDialogFragment implements IWXAPIEventHandler {
    private static final String TAG = "PayFragment";

    /**
     * Argument key under which callers pass a Parcelable Lecture.
     */
    public static final String KEY_LECTURE = "lecture";
    private Lecture lecture;

    private TextView titleView;
    private TextView priceView;
    private Button payBtn;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            lecture = getArguments().getParcelable(KEY_LECTURE);
        }
    }

    @Override
    protected Dialog innerCreateDialog(Bundle bundle) {
        Dialog dialog = new Dialog(getFbActivity());
        View root = LayoutInflater.from(getFbActivity()).inflate(R.layout.pay, null);
        titleView = (TextView) root.findViewById(R.id.pay_title);
        priceView = (TextView) root.findViewById(R.id.pay_price);
        payBtn = (Button) root.findViewById(R.id.pay_btn);

        // Needs the lecture from the arguments; when no arguments were given, lecture is still
        // null at this point.
        titleView.setText(lecture.getTitle());
        priceView.setText(String.valueOf(lecture.getPrice()));
        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        dialog.setContentView(root);
        // Back-button cancel follows the fragment's cancelable setting, while a touch outside the
        // dialog always dismisses it.
        dialog.setCancelable(isCancelable());
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    private void pay() {
        PayTask payTask = new PayTask();
        payTask.execute();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        L.e(TAG, "onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        L.e(TAG, "onResp");
    }

    /**
     * Builds a PayReq from the build's app id plus fixed partner, prepay, nonce, timestamp and
     * sign values, registers the app id on a newly created API object, and sends the request. It
     * returns nothing and has no onPostExecute, so the dialog gets no result from it.
     */
    class PayTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            PayReq req = new PayReq();
            req.appId = com.vallenix.truman.BuildConfig.WEIXIN_APP_ID;
            req.partnerId = "YOUR_PARTNER_ID";
            req.prepayId = "YOUR_PREPAY_ID";
            req.packageValue = "Sign=WXPay";// 注意是Sign，不是sign
            req.nonceStr = "XvmxE0LKTk375KsIUTc69Pm4M9y6USdw";
            req.timeStamp = "1398746574";
            req.sign = "YOUR_SIGN";
            IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), null);
            api.registerApp(com.vallenix.truman.BuildConfig.WEIXIN_APP_ID);
            api.sendReq(req);
            return null;
        }

    }

}
