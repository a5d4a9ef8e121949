/*
 * Lets a user enter the delivery address for an order and submit it. onCreate reads the order id,
 * renders the account line, then fetches any saved address for that order and re-renders the form
 * when it arrives. onResume refreshes userId, or opens the login screen when no user is logged in.
 * submit validates the fields in screen order and copies them into address. It then posts address
 * with a progress dialog that stays up until the call's onFinish.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.data.BaseData;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.ui.FbToast;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.GiftAddressGetApi;
import com.vallenix.truman.api.GiftAddressSetApi;
import com.vallenix.truman.data.Address;
import com.vallenix.truman.exception.NotLoginException;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.ui.FormValidator;
import com.vallenix.truman.util.ActivityUtils;

/**
 * 地址填写页
 */
public class AddressActivity extends BaseActivity {
    /**
     * Intent extra holding the order id; readIntent treats an absent extra, read as 0, like a zero
     * value and finishes.
     */
    public static final String KEY_ORDER_ID = "orderId";
    @ViewId(R.id.address_account)
    private TextView accountView;
    @ViewId(R.id.address_item_name)
    private EditText nameView;
    @ViewId(R.id.address_item_phone)
    private EditText phoneView;
    @ViewId(R.id.address_item_city)
    private EditText cityView;
    @ViewId(R.id.address_item_street)
    private EditText streetView;
    @ViewId(R.id.address_item_zipcode)
    private EditText zipcodeView;

    /**
     * Stays null until loadData succeeds or checkForm creates one; the loaded object is reused on
     * submit, so fields checkForm does not set keep their loaded values.
     */
    private Address address;
    private int orderId;
    /**
     * Set in onResume and copied into address by checkForm; stays 0 if the user was never logged
     * in on this screen.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // readIntent must run before loadData, which sends orderId to the server.
        readIntent();
        // address is still null here, so only the account line gets filled in.
        renderAddress();
        loadData();
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Re-read on every resume, so returning from the login screen picks up the new id; on
            // NotLoginException userId keeps its previous value.
            userId = UserLogic.getInstance().getUserId();
        } catch (NotLoginException e) {
            ActivityUtils.toLogin(getActivity());
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.address;
    }

    public void submit(View v) {
        if (checkForm()) {
            // The dialog class is the key: the same class closes it in onFinish.
            mContextDelegate.showDialog(SubmitDialog.class);
            new GiftAddressSetApi(orderId, address) {
                @Override
                protected void onSuccess(BaseData baseData) {
                    super.onSuccess(baseData);
                    FbToast.makeText(getActivity(), R.string.submit_success, Toast.LENGTH_LONG).show();
                }

                @Override
                protected void onFailed(ApiException apiException) {
                    super.onFailed(apiException);
                    FbToast.makeText(getActivity(), R.string.submit_failed, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    mContextDelegate.dismissDialog(SubmitDialog.class);
                }
            }.call(getActivity());
        } else {
            // Only a toast is shown; checkForm has already moved focus to the first field it
            // rejected.
            FbToast.makeText(getActivity(), R.string.input_illegal_tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the fields in screen order and focuses the first one rejected (the city field when
     * city or street is empty). On success it copies the form into address and returns true.
     */
    private boolean checkForm() {
        if (!FormValidator.validateEmpty(nameView)) {
            nameView.requestFocus();
            return false;
        } else if (!FormValidator.validatePhone(getActivity(), phoneView)) {
            phoneView.requestFocus();
            return false;
        } else if (!FormValidator.validateEmpty(cityView) || !FormValidator.validateEmpty(streetView)) {
            cityView.requestFocus();
            return false;
        } else if (!FormValidator.validateZipcode(zipcodeView)){
            zipcodeView.requestFocus();
            return false;
        } else {
            if (address == null) {
                address = new Address();
            }
            // The county, province and city fields are always sent as "-", not taken from the
            // form, and the city text itself is not stored. renderAddress joins them, so an
            // address saved here reloads as "---" in the city field.
            address.setCounty("-");
            address.setProvince("-");
            address.setCity("-");
            address.setUserId(userId);
            address.setName(FormValidator.getContent(nameView));
            address.setPhone(FormValidator.getContent(phoneView));
            // Only the street text goes into the address line.
            address.setAddress(FormValidator.getContent(streetView));
            address.setPostcode(FormValidator.getContent(zipcodeView));
            return true;
        }
    }

    private void readIntent() {
        // A missing intent or an order id of 0 ends the screen.
        if (getIntent() == null) {
            finish();
        } else {
            orderId = getIntent().getIntExtra(KEY_ORDER_ID, 0);
            if (orderId == 0) {
                finish();
            }
        }
    }
    private void loadData() {
        mContextDelegate.showDialog(LoadingDialog.class);
        new GiftAddressGetApi(orderId) {
            @Override
            protected void onSuccess(Address address) {
                // Replaces any address held so far with the server's copy before re-rendering.
                AddressActivity.this.address = address;
                renderAddress();
            }

            @Override
            public void onApiException(ApiException apiException) {
            }

            @Override
            protected void onFinish() {
                super.onFinish();
                // Runs in the callback's onFinish, which pairs with the showDialog call above.
                mContextDelegate.dismissDialog(LoadingDialog.class);
            }
        }.call(getActivity());
    }

    private void renderAddress() {
        // The account line is always written; the fields below only when an address is held.
        accountView.setText(String.format(getString(R.string.address_account),
                UserLogic.getInstance().getUserAccount()));
        if (address != null) {
            nameView.setText(address.getName());
            phoneView.setText(address.getPhone());
            // The three region parts are joined with no separator, e.g. "-", "-", "-" gives "---".
            cityView.setText(address.getCounty() + address.getProvince() + address.getCity());
            streetView.setText(address.getAddress());
            zipcodeView.setText(address.getPostcode());
        }
    }
    public static class SubmitDialog extends FbProgressDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.submitting);
        }
    }

    public static class LoadingDialog extends FbProgressDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.reload_data);
        }
    }
}
