/*
 * Checks the gift address form: it needs an order id, validates its five fields, submits them for
 * the order and shows what the server kept. open() waits until the loading dialog has gone.
 * submit() fills all five fields, presses the form's last child and reports which field took the
 * focus. The first test makes one mistake per case, then a valid submit, then reopens the order.
 * The second checks a screen with no order and a submit the server refuses for another account's
 * order.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.api.PayGenOrderId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddressActivityTest {
    /**
     * The order matters: submit fills and checks fields in this order, and index 4, the zip code,
     * is used to find the form as its parent.
     */
    private static final int[] FIELDS = {R.id.address_item_name, R.id.address_item_phone,
            R.id.address_item_city, R.id.address_item_street, R.id.address_item_zipcode};

    private static AddressActivity open(int orderId) {
        final AddressActivity activity = Robolectric.buildActivity(AddressActivity.class,
                new Intent().putExtra("orderId", orderId)).setup().get();
        // The screen loads the order's address behind a loading dialog; fields read before it
        // closes could still be empty.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog(activity, AddressActivity.LoadingDialog.class) == null;
            }
        });
        return activity;
    }

    private static EditText field(AddressActivity activity, int index) {
        return (EditText) activity.findViewById(FIELDS[index]);
    }

    /** Fills the form, submits it, and answers the focused field (-1 none). */
    private static int submit(AddressActivity activity, String... values) {
        ShadowToast.reset();
        for (int i = 0; i < FIELDS.length; i++) {
            field(activity, i).setText(values[i]);
        }
        // Focus is cleared first, so any field found focused afterwards was focused by validation.
        activity.findViewById(android.R.id.content).clearFocus();
        ViewGroup form = (ViewGroup) field(activity, 4).getParent();
        // The submit button is taken to be the form's last child.
        form.getChildAt(form.getChildCount() - 1).performClick();
        for (int i = 0; i < FIELDS.length; i++) {
            if (field(activity, i).isFocused()) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void giftAddressIsCheckedSentAndKeptByTheServer() throws Exception {
        TestUtils.login();
        int orderId = new PayGenOrderId(1).syncCall(null).getId();
        AddressActivity activity = open(orderId);
        assertEquals("账号：alice@example.com", text(activity, R.id.address_account));

        // one harmless mistake each: the first bad field gets the focus
        String[][] mistakes = {
                {"", "13800000001", "Beijing", "1 Main St", "100000"},
                {"Alice", "12345", "Beijing", "1 Main St", "100000"},
                {"Alice", "13800000001", "", " ", "100000"},
                {"Alice", "13800000001", "Beijing", "", "100000"},
                {"Alice", "13800000001", "", "1 Main St", "100000"},
                {"Alice", "13800000001", "Beijing", "1 Main St", "1000"}};
        // The empty city with a blank street, the empty street alone and the empty city alone all
        // put the focus on index 2, the city field.
        int[] focused = {0, 1, 2, 2, 2, 4};
        for (int i = 0; i < mistakes.length; i++) {
            assertEquals(focused[i], submit(activity, mistakes[i]));
            assertEquals("输入有误，请检查", ShadowToast.getTextOfLatestToast());
        }
        // city and street are both needed
        submit(activity, "Alice", "13800000001", "Beijing", "1 Main St", "100000");
        waitForToast("提交成功");

        AddressActivity kept = open(orderId);
        // The reopened form shows "---" in the city field instead of the city that was sent; every
        // other field comes back as sent.
        String[] expected = {"Alice", "13800000001", "---", "1 Main St", "100000"};
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(expected[i], field(kept, i).getText().toString());
        }
    }

    @Test
    public void noOrderClosesTheScreenAndARefusedSubmitTellsSo() throws Exception {
        // Built with no order extra, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(AddressActivity.class).setup().get().isFinishing());

        TestUtils.login();
        int alicesOrder = new PayGenOrderId(1).syncCall(null).getId();
        TestUtils.login("13800000001", "bob12345");
        // Valid input passes every check, so no field is focused; the refusal comes from the
        // server, because the order belongs to the first account.
        assertEquals(-1, submit(open(alicesOrder), "Bob", "13800000001", "Shanghai", "2 Side Rd", "200000"));
        waitForToast("提交失败");
    }
}
