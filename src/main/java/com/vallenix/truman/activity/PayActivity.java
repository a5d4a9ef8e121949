/*
 * Shows a purchase screen for the lecture passed in the launching Intent, takes payment through
 * one of three channels, and then shows a success or error panel in place of the main content.
 * Each channel first asks the server for a new order id off the main thread and then hands that
 * order to the channel. Alipay runs PayTask inside a worker thread, Weixin sends a PayReq and
 * waits for a local "pay.weixin" broadcast, and Unionpay opens UnionpayActivity and waits for its
 * activity result. Every outcome reaches the UI through the one Handler built in initHandler,
 * whose messages show or dismiss progress dialogs and switch panels. payRefreshData can settle the
 * final state by asking PayStatusApi whether the lecture is paid.
 */
package com.vallenix.truman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.ui.FbToast;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.StringUtils;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.PayAlipayApi;
import com.vallenix.truman.api.PayGenOrderId;
import com.vallenix.truman.api.PayStatusApi;
import com.vallenix.truman.api.PayUnionpayApi;
import com.vallenix.truman.api.PayWeixinApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.PayAlipayInfo;
import com.vallenix.truman.data.PayOrder;
import com.vallenix.truman.data.PayWeixinInfo;
import com.vallenix.truman.data.alipay.PayAlipayResult;
import com.vallenix.truman.util.ActivityUtils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class PayActivity extends BaseActivity
{
    /**
     * Intent extra keys read in onCreate: the required Lecture parcelable (without it the screen
     * finishes at once), the server order id, and the panel to show first.
     */
    public static final String KEY_LECTURE = "lecture";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_AREA = "AREA";

    /**
     * Panel ids passed through KEY_AREA, so a caller can open the screen directly on the success
     * or error panel.
     */
    public static final int AREA_MAIN = 0x01;
    public static final int AREA_SUCC = 0x02;
    public static final int AREA_ERROR = 0x03;

    /**
     * Request code for UnionpayActivity; onActivityResult claims only results with this code and
     * hands all others to the superclass.
     */
    public static final int REQUEST_CODE_UNIONPAY = 1;

    private static final Object TAG = PayActivity.class.getName();

    /**
     * What-codes for messages posted to handler from the worker threads, the AsyncTask and the
     * callbacks; PAY_SUCC and PAY_ERROR also dismiss both progress dialogs.
     */
    private static final int GEN_ORDER_START = 0x01;
    private static final int GEN_ORDER_END = 0x02;

    private static final int PAY_SUCC = 0x03;

    private static final int PAY_ERROR = 0x04;

    private static final int PAY_UNIONPAY_REDIRECT = 0x06;

    @ViewId(R.id.pay_error)
    private View errorView;

    @ViewId(R.id.pay_main_content)
    private View mainContent;

    @ViewId(R.id.pay_error_back)
    private View errorBackButton;

    @ViewId(R.id.pay_error_message)
    private TextView errorMessageView;

    @ViewId(R.id.pay_error_close)
    private View errorCloseView;

    @ViewId(R.id.pay_succ)
    private View succView;

    @ViewId(R.id.pay_title)
    private TextView payTitleView;

    @ViewId(R.id.pay_price)
    private TextView payPriceView;

    @ViewId(R.id.pay_channel_selector)
    private View channelSelector;

    @ViewId(R.id.pay_channel_select_indicator)
    private ImageView payChannelSelectIndicator;

    /**
     * Id of the checked radio button in channelGroup, used as the key into payChannelDesc and as
     * the switch value in pay(); starts on the Weixin channel.
     */
    private int currPayChannel = R.id.pay_channel_weixin;

    @ViewId(R.id.pay_channel_group)
    private RadioGroup channelGroup;

    @ViewId(R.id.pay_channel_text)
    private TextView payChannelTextView;

    @ViewId(R.id.pay_channel_tip)
    private TextView payChannelTipView;

    @ViewId(R.id.pay_btn)
    private View payBtn;

    @ViewId(R.id.pay_succ_tip)
    private TextView succTipView;

    @ViewId(R.id.pay_succ_close)
    private View succCloseView;

    @ViewId(R.id.pay_succ_goto_address_animation)
    private ImageView gotoAddressTipAnimation;

    @ViewId(R.id.pay_succ_goto_lecture)
    private TextView gotoLectureView;

    @ViewId(R.id.pay_succ_goto_address)
    private View gotoAddressView;

    private Lecture lecture;

    /**
     * Server order id, overwritten by each pay flow from PayGenOrderId and read by the address
     * button on the success panel.
     */
    private int orderId;

    private Handler handler;

    /**
     * Prepay id of the latest Weixin request; the receiver ignores a broadcast whose prepay id
     * differs, and every broadcast while this is still null.
     */
    private String weixinPrepayId;

    /**
     * Maps a channel radio button id to two string resources, the channel name at index 0 and its
     * tip at index 1, as renderPayChannel reads them.
     */
    private HashMap<Integer, Integer[]> payChannelDesc = new HashMap<Integer, Integer[]>();

    {
        payChannelDesc
                .put(R.id.pay_channel_alipay, new Integer[] {R.string.pay_channel_alipay, R.string.pay_channel_tip_alipay});
        payChannelDesc
                .put(R.id.pay_channel_weixin, new Integer[] {R.string.pay_channel_weixin, R.string.pay_channel_tip_weixin});
        payChannelDesc
                .put(R.id.pay_channel_unionpay, new Integer[] {R.string.pay_channel_unionpay, R.string.pay_channel_tip_unionpay});
    }

    private int showArea = AREA_MAIN;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getIntent() != null)
        {
            lecture = (Lecture) getIntent().getParcelableExtra(KEY_LECTURE);
            showArea = getIntent().getIntExtra(KEY_AREA, AREA_MAIN);
            // Defaults to 0 when the extra is absent; any pay flow started later replaces it.
            orderId = getIntent().getIntExtra(KEY_ORDER_ID, 0);
            L.d(TAG, "orderId:" + orderId);
        }

        if (lecture == null)
        {
            FbToast.makeText(getActivity(), R.string.illegal_call, Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            // Registered before any Weixin request can be sent, and unregistered in onDestroy.
            IntentFilter intentFilter = new IntentFilter("pay.weixin");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(payWeixinReceiver, intentFilter);
            // The handler is created before the areas are rendered, since every pay flow and
            // payRefreshData posts to it.
            initHandler();
            renderPayArea();
            renderSuccArea();
            // An empty message makes renderErrorArea fall back to the generic error text until a
            // real panel switch happens.
            renderErrorArea("");
            showArea(showArea);
            // The channel list starts collapsed; tapping the selector row toggles it.
            hideChannelGroup();
        }
    }

    @Override
    protected int getLayoutId ()
    {
        return R.layout.pay;
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        boolean handled = false;
        switch (requestCode)
        {
            case REQUEST_CODE_UNIONPAY:
                handled = true;
                // resultCode 1 shows success and 2 shows the error panel directly; any other code,
                // including RESULT_CANCELED (0), asks the server for the payment status instead.
                if (1 == resultCode)
                {
                    handler.sendEmptyMessage(PAY_SUCC);
                }
                else if (2 == resultCode)
                {
                    handler.sendEmptyMessage(PAY_ERROR);
                }
                else
                {
                    payRefreshData();
                }
                break;
        }

        if (!handled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private BroadcastReceiver payWeixinReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            if ("pay.weixin".equals(intent.getAction()))
            {
                // errcode defaults to 0 when absent; for a matching prepay id, any code except -2
                // leads to a server status check, so the shown result comes from PayStatusApi and
                // not from the broadcast itself.
                int errcode = intent.getIntExtra("key.pay.weixin.errcode", 0);
                intent.getStringExtra("key.pay.weixin.errmsg");
                String prepayId = intent.getStringExtra("key.pay.weixin.prepayId");
                if (weixinPrepayId != null && weixinPrepayId.equals(prepayId) && errcode != -2)
                {
                    payRefreshData();
                }
            }
        }
    };

    @Override
    protected void onDestroy ()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(payWeixinReceiver);
        super.onDestroy();
    }

    private void initHandler ()
    {
        // Built on the main thread in onCreate, so messages sent from AlipayThread,
        // PayWeixinThread or UnionPayTask run their UI work on the main thread.
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage (Message msg)
            {
                boolean handled = true;
                switch (msg.what)
                {
                    case GEN_ORDER_START:
                        // The order dialog stays up until GEN_ORDER_END, PAY_SUCC or PAY_ERROR
                        // dismisses it.
                        mContextDelegate.showDialog(GenOrderDialog.class);
                        break;
                    case GEN_ORDER_END:
                        mContextDelegate.dismissDialog(GenOrderDialog.class);
                        break;
                    case PAY_UNIONPAY_REDIRECT:
                        // msg.obj carries the url that PayUnionpayApi reported through onRedirect;
                        // the outcome returns through onActivityResult with REQUEST_CODE_UNIONPAY.
                        Intent unionpayIntent = new Intent(getActivity(), UnionpayActivity.class);
                        String url = (String) msg.obj;
                        unionpayIntent.putExtra("url", url);
                        startActivityForResult(unionpayIntent, REQUEST_CODE_UNIONPAY);
                        break;
                    case PAY_SUCC:
                        // Both dialogs are dismissed because PAY_SUCC can come from an order flow
                        // (GenOrderDialog) or from a status refresh (RefreshDataDialog).
                        mContextDelegate.dismissDialog(GenOrderDialog.class);
                        mContextDelegate.dismissDialog(RefreshDataDialog.class);
                        showPaySucc();

                        // Announces the purchase with a "buy_succ" local broadcast carrying the
                        // lecture id.
                        Intent intent = new Intent("buy_succ");
                        intent.putExtra("key.lecture.id", lecture.getId());
                        ((TrumanRuntime) TrumanRuntime.getInstance()).sendLocalBroadCast(intent);
                        break;
                    case PAY_ERROR:
                        mContextDelegate.dismissDialog(GenOrderDialog.class);
                        mContextDelegate.dismissDialog(RefreshDataDialog.class);
                        showPayError();
                        break;
                    default:
                        // Returning false for unknown codes lets the Handler's own handleMessage
                        // receive them.
                        handled = false;
                }
                return handled;
            }
        });
    }

    private void showArea (int area)
    {
        // Any value other than AREA_SUCC or AREA_ERROR, including AREA_MAIN, shows the main panel.
        switch (area)
        {
            case AREA_SUCC:
                showPaySucc();
                break;
            case AREA_ERROR:
                showPayError();
                break;
            case AREA_MAIN:
            default:
                showMainArea();
        }
    }

    private void toggleChannelGroup ()
    {
        // The group's own visibility is the toggle state; showing and hiding also swap the arrow
        // icon to match.
        if (channelGroup.getVisibility() == View.VISIBLE)
        {
            hideChannelGroup();
        }
        else
        {
            showChannelGroup();
        }
    }

    private void showChannelGroup ()
    {
        payChannelSelectIndicator.setImageResource(R.drawable.arrow_bottom);
        channelGroup.setVisibility(View.VISIBLE);
    }

    private void hideChannelGroup ()
    {
        channelGroup.setVisibility(View.GONE);
        payChannelSelectIndicator.setImageResource(R.drawable.arrow_right);
    }

    private void renderPayArea ()
    {
        payTitleView.setText(lecture.getTitle());
        // The price is shown as the raw number from String.valueOf, with no currency or
        // formatting.
        payPriceView.setText(String.valueOf(lecture.getPrice()));

        renderPayChannel();

        channelSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                toggleChannelGroup();
            }
        });

        // Picking a channel stores its id, updates the name and tip, and collapses the list; pay()
        // reads currPayChannel at the moment the pay button is tapped.
        channelGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged (RadioGroup group, int checkedId)
            {
                currPayChannel = checkedId;
                renderPayChannel();
                hideChannelGroup();
            }
        });

        payBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                pay();
            }
        });
    }

    private void renderSuccArea ()
    {
        // The success panel's text and listeners are set up in onCreate, even though the panel may
        // stay hidden until PAY_SUCC.
        succTipView.setText(getString(R.string.pay_succ_tip, lecture.getTitle()));
        gotoLectureView.setText(getString(R.string.pay_goto_lecture));
        gotoAddressView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                Intent intent = new Intent(PayActivity.this, AddressActivity.class);
                // orderId is read at click time, so it holds the id from the latest pay flow, or
                // the Intent value when the screen opened on the success panel.
                intent.putExtra("orderId", orderId);
                startActivity(intent);
            }
        });
        gotoLectureView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                ActivityUtils.toLectureEpisodeList(getActivity(), lecture);
            }
        });
        succCloseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                close();
            }
        });
        // Both the address button and its tip animation depend on whether the lecture has an
        // address; the casts below require the tip image's drawable to be an AnimationDrawable.
        if (!lecture.isHasAddress())
        {
            gotoAddressView.setVisibility(View.GONE);
            ((AnimationDrawable) gotoAddressTipAnimation.getDrawable()).stop();
        }
        else
        {
            gotoAddressView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) gotoAddressTipAnimation.getDrawable()).start();
        }
    }

    private void renderErrorArea (String errorMessage)
    {
        // An empty message shows the generic pay error string instead.
        if (!StringUtils.isEmpty(errorMessage))
        {
            errorMessageView.setText(errorMessage);
        }
        else
        {
            errorMessageView.setText(R.string.pay_erro_tip);
        }
        // The back button and the close button on the error panel both finish the screen.
        errorBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                close();
            }
        });
        errorCloseView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                close();
            }
        });
    }

    private void renderPayChannel ()
    {
        // For an id missing from payChannelDesc, the channel text and tip keep their previous
        // values.
        Integer[] desc = payChannelDesc.get(currPayChannel);
        if (desc != null && desc.length == 2)
        {
            payChannelTextView.setText(desc[0]);
            payChannelTipView.setText(desc[1]);
        }
    }

    private void close ()
    {
        finish();
    }

    /**
     * Each of the three show methods makes exactly one panel visible and hides the other two.
     */
    private void showMainArea ()
    {
        mainContent.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        succView.setVisibility(View.GONE);
    }

    private void showPaySucc ()
    {
        mainContent.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        succView.setVisibility(View.VISIBLE);

    }

    private void showPayError ()
    {
        mainContent.setVisibility(View.GONE);
        succView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    private void pay ()
    {
        MobclickAgent.onEvent(getActivity(), "pay_action");
        // Any channel id other than Weixin or Unionpay falls through to Alipay, so the Alipay
        // button needs no case of its own; each path logs a MobclickAgent event before starting.
        switch (currPayChannel)
        {
            case R.id.pay_channel_weixin:
                MobclickAgent.onEvent(getActivity(), "pay_channel_weixin");
                payWeixin();
                break;
            case R.id.pay_channel_unionpay:
                MobclickAgent.onEvent(getActivity(), "pay_channel_unionpay");
                payUnionpay();
                break;
            default:
                MobclickAgent.onEvent(getActivity(), "pay_channel_alipay");
                payAlipay();
                break;
        }
    }

    /**
     * Every flow makes blocking server calls, so each runs off the main thread: Alipay and Weixin
     * on plain threads, Unionpay on an AsyncTask.
     */
    private void payAlipay ()
    {
        new AlipayThread().start();
    }

    private void payWeixin ()
    {
        new PayWeixinThread().start();
    }

    private void payUnionpay ()
    {
        new UnionPayTask().execute();
    }

    /**
     * Shows the refresh dialog and asks PayStatusApi whether this lecture is paid; true posts
     * PAY_SUCC and false posts PAY_ERROR, and both messages dismiss the dialog.
     */
    private void payRefreshData ()
    {
        mContextDelegate.showDialog(RefreshDataDialog.class);
        new PayStatusApi(String.valueOf(lecture.getId()))
        {
            @Override
            protected void onSuccess (Boolean data)
            {
                if (data)
                {
                    handler.sendEmptyMessage(PAY_SUCC);
                }
                else
                {
                    handler.sendEmptyMessage(PAY_ERROR);
                }
            }
        }.call(getActivity());
    }

    /**
     * Runs the Alipay flow on a worker thread: create the order, fetch the signed pay parameters,
     * build the order string, then call PayTask.pay, which blocks until the Alipay screen returns,
     * and map its status to a UI message.
     */
    class AlipayThread extends Thread
    {
        @Override
        public void run ()
        {
            super.run();
            try
            {
                handler.sendEmptyMessage(GEN_ORDER_START);
                String lectrureId = String.valueOf(lecture.getId());

                // Both server calls use syncCall and report failure by throwing ApiException or
                // RequestAbortedException, which lead to the PAY_ERROR at the end of run.
                PayOrder genOrder = new PayGenOrderId(lecture.getId()).syncCall(getActivity());
                orderId = genOrder.getId();
                L.d(TAG, "genOrder: " + genOrder.getId());
                PayAlipayInfo paySecret = new PayAlipayApi(String.valueOf(lectrureId), String.valueOf(genOrder.getId()), 1, "")
                        .syncCall(getActivity());
                L.d(TAG, "getPaySecret success");

                // The order dialog is dismissed before PayTask opens its own screen.
                handler.sendEmptyMessage(GEN_ORDER_END);

                String orderInfo = genOrderInfo(paySecret);
                L.d(TAG, "orderInfo: " + orderInfo);

                PayTask alipay = new PayTask(getActivity());
                // 调用支付接口
                String result = alipay.pay(orderInfo);
                L.d(TAG, "alipay result: " + result);
                PayAlipayResult alipayResult = new PayAlipayResult(result);
                // Only status 9000 is then checked with the server, and PAY_SUCC is sent only when
                // that check returns true; any status other than 9000 or 6001 shows the error
                // panel.
                if ("9000".equals(alipayResult.getResultStatus()))
                {
                    Boolean paySucc = new PayStatusApi(lectrureId).syncCall(getActivity());
                    if (paySucc)
                    {
                        handler.sendEmptyMessage(PAY_SUCC);
                    }
                }
                else if ("6001".equals(alipayResult.getResultStatus()))
                {
                    // no error is shown for status 6001
                }
                else
                {
                    handler.sendEmptyMessage(PAY_ERROR);
                }
                // Returning here skips the final PAY_ERROR, which is reached only after a caught
                // exception.
                return;
            }
            catch (ApiException e)
            {
                e.printStackTrace();
            }
            catch (RequestAbortedException e)
            {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(PAY_ERROR);
        }

        /**
         * Builds the key="value" string for PayTask.pay in a fixed key order, skipping null
         * fields. For example, charset "utf-8" and subject "A" with all other fields null give
         * _input_charset="utf-8"&subject="A". When _input_charset is null, the string starts with
         * "&".
         */
        private String genOrderInfo (PayAlipayInfo paySecret)
        {
            String orderInfo = "";
            if (paySecret.get_input_charset() != null)
                orderInfo += ("_input_charset=\"" + paySecret.get_input_charset() + "\"");
            if (paySecret.getBody() != null)
                orderInfo += ("&body=\"" + paySecret.getBody() + "\"");
            if (paySecret.getIt_b_pay() != null)
                orderInfo += ("&it_b_pay=\"" + paySecret.getIt_b_pay() + "\"");
            if (paySecret.getNotify_url() != null)
                orderInfo += ("&notify_url=\"" + paySecret.getNotify_url() + "\"");
            if (paySecret.getOut_trade_no() != null)
                orderInfo += ("&out_trade_no=\"" + paySecret.getOut_trade_no() + "\"");

            if (paySecret.getPartner() != null)
                orderInfo += ("&partner=\"" + paySecret.getPartner() + "\"");
            if (paySecret.getPayment_type() != null)
                orderInfo += ("&payment_type=\"" + paySecret.getPayment_type() + "\"");
            if (paySecret.getSeller_id() != null)
                orderInfo += ("&seller_id=\"" + paySecret.getSeller_id() + "\"");
            if (paySecret.getService() != null)
                orderInfo += ("&service=\"" + paySecret.getService() + "\"");

            if (paySecret.getSubject() != null)
                orderInfo += ("&subject=\"" + paySecret.getSubject() + "\"");
            if (paySecret.getTotal_fee() != null)
                orderInfo += ("&total_fee=\"" + paySecret.getTotal_fee() + "\"");
            if (paySecret.getSign() != null)
            {
                try
                {
                    // Only the sign is URL-encoded, so '+' becomes %2B and '=' becomes %3D, while
                    // every other value goes in as is; if encoding threw, the sign would be left
                    // out.
                    String sign = URLEncoder.encode(paySecret.getSign(), "UTF-8");
                    orderInfo += ("&sign=\"" + sign + "\"");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            if (paySecret.getSign_type() != null)
                orderInfo += ("&sign_type=\"" + paySecret.getSign_type() + "\"");
            return orderInfo;
        }
    }

    /**
     * Runs the Weixin flow on a worker thread: create the order, fetch the prepay parameters, and
     * send a PayReq through the Weixin SDK. The thread ends after sendReq, and the outcome arrives
     * later as the "pay.weixin" broadcast that payWeixinReceiver handles.
     */
    class PayWeixinThread extends Thread
    {
        @Override
        public void run ()
        {
            super.run();
            try
            {
                handler.sendEmptyMessage(GEN_ORDER_START);
                String lectureId = String.valueOf(lecture.getId());

                PayOrder genOrder = new PayGenOrderId(lecture.getId()).syncCall(getActivity());
                orderId = genOrder.getId();
                PayWeixinInfo payWeixinInfo = new PayWeixinApi(lectureId, String.valueOf(genOrder.getId()),
                        1).syncCall(getActivity());
                L.d(TAG, "Pay weixin order:" + payWeixinInfo.toString());

                handler.sendEmptyMessage(GEN_ORDER_END);

                PayReq req = new PayReq();

                req.appId = payWeixinInfo.getAppid();
                req.partnerId = payWeixinInfo.getPartnerid();
                req.prepayId = payWeixinInfo.getPrepayid();
                // Stored before sendReq so that payWeixinReceiver can match the broadcast to this
                // request.
                weixinPrepayId = req.prepayId;
                req.packageValue = payWeixinInfo.getPackage();
                req.nonceStr = payWeixinInfo.getNoncestr();
                req.timeStamp = payWeixinInfo.getTimestamp();

                req.sign = payWeixinInfo.getSign();

                IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), null);
                // The app is registered with the build's Weixin app id before every sendReq.
                api.registerApp(com.vallenix.truman.BuildConfig.WEIXIN_APP_ID);
                api.sendReq(req);

                return;
            }
            catch (ApiException e)
            {
                e.printStackTrace();
            }
            catch (RequestAbortedException e)
            {
                e.printStackTrace();
            }
            // Reached only after a caught exception; PAY_ERROR also dismisses the order dialog
            // opened at the start.
            handler.sendEmptyMessage(PAY_ERROR);
        }
    }

    /**
     * Runs the Unionpay flow in the background: create the order, then PayUnionpayApi reports a
     * page url through onRedirect, which dismisses the dialog and opens UnionpayActivity via
     * PAY_UNIONPAY_REDIRECT.
     */
    class UnionPayTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground (Void... params)
        {
            try
            {
                handler.sendEmptyMessage(GEN_ORDER_START);
                String lectureId = String.valueOf(lecture.getId());
                PayOrder payOrder = new PayGenOrderId(lecture.getId()).syncCall(getActivity());
                orderId = payOrder.getId();
                new PayUnionpayApi(lectureId, String.valueOf(payOrder.getId()), 1, "", new PayUnionpayApi.Listener()
                {
                    @Override
                    public void onRedirect (String url)
                    {
                        handler.sendEmptyMessage(GEN_ORDER_END);
                        handler.sendMessage(handler.obtainMessage(PAY_UNIONPAY_REDIRECT, url));
                    }
                }).syncCall(getActivity());

                // Sent even when onRedirect has already sent it, so the dialog is dismissed
                // whether or not a redirect was reported.
                handler.sendEmptyMessage(GEN_ORDER_END);
                return null;
            }
            catch (RequestAbortedException e)
            {
                e.printStackTrace();
            }
            catch (ApiException e)
            {
                e.printStackTrace();
            }
            // Reached only after a caught exception; PAY_ERROR dismisses the order dialog and
            // shows the error panel.
            handler.sendEmptyMessage(PAY_ERROR);
            return null;
        }
    }

    /**
     * Progress dialog shown by class from GEN_ORDER_START until the order step ends or a result
     * arrives.
     */
    public static class GenOrderDialog extends FbProgressDialogFragment
    {
        @Override
        protected String getMessage ()
        {
            return getString(R.string.pay_gen_order);
        }
    }

    /**
     * Progress dialog shown by payRefreshData while the payment status check runs.
     */
    public static class RefreshDataDialog extends FbProgressDialogFragment
    {
        @Override
        protected String getMessage ()
        {
            return getString(R.string.reload_data);
        }
    }
}
