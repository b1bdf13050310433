package com.calvabex.activity;

import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;
import com.calvabex.AppRun;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static com.calvabex.AppRun.open;
import static com.calvabex.AppRun.read;
import static com.calvabex.AppRun.waitFor;
import static com.calvabex.AppRun.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The account forms after a Play Store purchase: they post the purchase's receipt to the news server's account API. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @Rule
    public AppRun run = new AppRun();

    @Before
    public void setUp() throws Exception {
        // The file is the rule's own copy in a temporary folder, so this edit affects only the
        // current test.
        File file = new File(run.folder, "publication/1.json");
        JSONObject json = read(file);
        // inapp_params goes in as a JSON string inside config, not as a nested object, hence the
        // toString(). Both APIs use the news server's HTTPS port 8788, whose certificate AppRun
        // sets HttpsURLConnection to trust.
        json.getJSONObject("response").getJSONObject("config").put("inapp_params", new JSONObject()
                .put("create_account_api", "https://127.0.0.1:8788/account/create")
                .put("set_receipt_api", "https://127.0.0.1:8788/account/receipt").put("auth_token", "sample").toString());
        // write also moves the file's date on by a minute, as a content change on the server
        // would.
        write(file, json);
        // Recorded before the splash screen is built, so the purchase already exists while the app
        // starts.
        InAppBillingService.recordPurchase("sample.monthly");
        SectionFront front = open(Robolectric.buildActivity(SplashScreen.class).setup().get(), SectionFront.class);
        // Waits, up to AppRun's 20-second limit, until useIAP is true for the front screen; the
        // forms are built only after that.
        waitFor(() -> IABConfig.useIAP(front));
    }

    @After
    public void tearDown() throws Exception {
        // the store's purchases last as long as the process
        Field purchases = InAppBillingService.class.getDeclaredField("sPurchases");
        // Needed to read the field from outside its class; get(null) works because the field is
        // static.
        purchases.setAccessible(true);
        ((Map<?, ?>) purchases.get(null)).clear();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Clicks, then runs the main looper until the latest toast has exactly this text. An
     * unexpected message ends in the "timed out" assertion rather than an immediate mismatch.
     */
    private void submitted(View button, String toast) {
        button.performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Reads users.json afresh on each call, so it sees what the server has written since.
     * optJSONObject returns null for an unknown name.
     */
    private JSONObject account(String name) throws Exception {
        return read(new File(run.folder, "login/users.json")).getJSONObject("users").optJSONObject(name);
    }

    @Test
    public void createAccountChecksTheFormThenSendsItWithTheReceipt() throws Exception {
        CreateAccount form = Robolectric.buildActivity(CreateAccount.class).setup().get();
        // Runs the work posted while the activity was set up before anything is clicked.
        shadowOf(getMainLooper()).idle();
        View create = form.findViewById(R.id.createAccount);
        // With every field empty, the first complaint is about the first name.
        submitted(create, "Please enter First name");
        // The same text goes into first name, last name and user name, so the account is stored
        // under newreader.
        for (int[] id : new int[][]{{R.id.firstName}, {R.id.lastName}, {R.id.userName}}) {
            type(form.getWindow().getDecorView(), id[0], "newreader");
        }
        type(form.getWindow().getDecorView(), R.id.email, "new@reader.example");
        type(form.getWindow().getDecorView(), R.id.password, "secret1");
        type(form.getWindow().getDecorView(), R.id.verifyPassword, "secret2");
        submitted(create, "Passwords do not match!");
        type(form.getWindow().getDecorView(), R.id.verifyPassword, "secret1");
        submitted(create, "Your account has been created.");
        assertEquals(View.VISIBLE, form.findViewById(R.id.successMessageLayout).getVisibility());
        // The server keeps the password as sent.
        assertEquals("secret1", account("newreader").getString("password"));
        // The receipt is stored as a JSON string whose productId is the purchase recorded in
        // setUp.
        assertEquals("sample.monthly", new JSONObject(account("newreader").getString("receipt")).getString("productId"));
        // A second submit of the same form is refused because newreader now exists in users.json.
        submitted(create, "The user name newreader is taken.");
    }

    @Test
    public void linkAccountSendsTheReceiptForAKnownAccountOnly() throws Exception {
        LinkAccount form = Robolectric.buildActivity(LinkAccount.class).setup().get();
        shadowOf(getMainLooper()).idle();
        View link = form.findViewById(R.id.linkAccount);
        // With both fields empty, the user name is checked first.
        submitted(link, "Please enter User name");
        type(form.getWindow().getDecorView(), R.id.userName, "reader");
        type(form.getWindow().getDecorView(), R.id.password, "wrong");
        submitted(link, "Incorrect username or password.");
        // After the failed login the account's receipt is still the empty string.
        assertEquals("", account("reader").getString("receipt"));
        type(form.getWindow().getDecorView(), R.id.password, "letmein");
        submitted(link, "Your subscription is linked to reader.");
        // A successful link closes the form; the receipt is checked only after that.
        waitFor(form::isFinishing);
        assertEquals("sample.monthly", new JSONObject(account("reader").getString("receipt")).getString("productId"));
    }
}
