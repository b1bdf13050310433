/*
 * Runs the sign-up screen. It reads the optional caller class from the launching intent, draws the
 * banner, and starts in-app billing setup so that a purchase receipt can be captured in the
 * background. When the user taps create, createAccount checks each field in order and stops at the
 * first failure. It then sends the values and the receipt to UserAccount on a worker thread while
 * a busy dialog is shown. onResponseReceived dismisses that dialog on the UI thread and, on
 * success, swaps the form for the success layout, where the OK button returns RESULT_OK.
 */
package com.calvabex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.useraccount.UserAccount;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.Utils;

public class CreateAccount extends MFActivity implements View.OnClickListener, UserAccount.NetworkResponseListener {
    private String purchaseReceipt;
    private ProgressDialog mBusyDlg;
    /**
     * Only compared with null in the nag dialog's runnable; its value is never used otherwise.
     */
    private Class<?> mCallerActivity;  // the caller activity used for sending the result back to.

    /*
     * Default constructor
     */
    public CreateAccount() {
        super();
        mBusyDlg=null;
        purchaseReceipt = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account);
        
        // get the extras
        Intent intent = getIntent();
        // Null when the launching intent carried no "CallerActivity" extra.
        mCallerActivity = (Class<?>) intent.getSerializableExtra("CallerActivity");
        
        setupUI();
        
        // get the purchase receipt
        getPurchaseReceipt();
    }

    
    /*
     * Sets up the UI.
     */
    private void setupUI()
    {
        View headerView = (View) findViewById(R.id.header);        
        ImageView bannerImage = (ImageView) findViewById(R.id.bannerImage);
        UIUtils.paintBanner(bannerImage, headerView);
        
        // Created once here and reused: createAccount shows it and onResponseReceived dismisses
        // it.
        mBusyDlg = new ProgressDialog(this, 3);
        mBusyDlg.setMessage("Please wait. Creating account...");
    }   // End setupUI()

    /*
     * Gets the purchase receipt by initing the IAB helper.
     */
    private void getPurchaseReceipt()
    {
        // The setup callback stores the receipt whenever it arrives, so purchaseReceipt stays null
        // until then; an account created earlier sends a null receipt.
        final String base64EncodedPublicKey = new IABConfig(this).getGoogleLicenseKey();
        final IabHelper iabHelper = new IabHelper(this, base64EncodedPublicKey);
        
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                purchaseReceipt = iabHelper.getPurchaseReceipt();
            }
        });
    }   // End getPurchaseReceipt()

    @Override
    public void onBackPressed()
    {
        // The system back key never closes the screen directly; it goes through the same dialog as
        // the on-screen back button.
        showNagScreen();
    }   // End onBackPressed()

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if (id == R.id.okButton)
        {
            setResult(RESULT_OK);
            // Reached from the success layout, so the caller receives RESULT_OK only after an
            // account exists.
            finish();   // just return
        }
        else if (id == R.id.back)
        {
            showNagScreen();
        }
        else if (id == R.id.faqs)
        {
            loadURL(new ConfigPrefs.AppPrefs(this).getFAQUrl(), "FAQs"); 
        }
        else if (id == R.id.privacyPolicy)
        {
            loadURL(new ConfigPrefs.AppPrefs(this).getPrivacyPolicyUrl(), "Privacy Policy"); 
        }
        else if (id == R.id.terms)
        {
            loadURL(new ConfigPrefs.AppPrefs(this).getTermsConditionsUrl(), "Terms of Service"); 
        }
        else if (id == R.id.createAccount)
        {
            createAccount();
        }
        else if (id == R.id.linkAccount)
        {
            Intent intent = new Intent(this, LinkAccount.class);
            startActivity(intent);
            // Finishing here keeps this screen out of the back stack once the user switches to
            // linking an existing account.
            finish();
        }
    }   // End onClick()

    /*
     * Loads a URL.
     * 
     * @param url        the URL to load.
     * @param title    the title of the URL.
     */
    public void loadURL(String url, String title)
    {
        try
        {
            Intent intent = new Intent(this, Webkit.class);
            intent.putExtra("WebKitUrl", url);
            intent.putExtra ("Title", title);
                    
            // With CLEAR_TOP, a Webkit instance already in the task is brought forward, and
            // anything above it is cleared instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            
            // make smooth transition
            overridePendingTransition(R.anim.grow_20percent, R.anim.fade_out);
        }
        catch(Exception e)
        {
            // Any failure to launch the page is printed and swallowed, leaving the user on this
            // screen.
            e.printStackTrace();
        }
    }   // End loadURL()

    /*
     * Shows the nag screen to try to get the user to create an account.
     */
    private void showNagScreen()
    {
        Utils.showDialog(this, "", "You must have an account to view stories outside of the WCPO app.", "Create account", "Not now", null, new Runnable() {
            @Override
            public void run()
            {
                // RESULT_OK is set only when a caller class was supplied; otherwise the activity
                // finishes with whatever result was set before.
                if (mCallerActivity != null)
                {
                    setResult(RESULT_OK);
                }
                finish();
            }});
    }   // End showNagScreen()

    /*
     * Creates an account.
     */
    private void createAccount()
    {
        // Each field is read in screen order and the first empty one aborts with a toast, so the
        // user fixes one field at a time.
        final String firstname = getInputText(R.id.firstName, true);
        if (firstname == null) return;
        
        final String lastname = getInputText(R.id.lastName, true);
        if (lastname == null) return;
        
        final String email = getInputText(R.id.email, true);
        if (email == null) return;
        
        // The format check runs only after the email is known to be non-empty, and it moves focus
        // to the email field.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            findViewById(R.id.email).requestFocus();
            showToast("Please enter a valid email address");
            return;
        }
        
        final String username = getInputText(R.id.userName, true);
        if (username == null) return;
        
        final String password = getInputText(R.id.password, true);
        if (password == null) return;
        
        final String verifyPassword = getInputText(R.id.verifyPassword, true);
        if (verifyPassword == null) return;
        
        // Both passwords have already passed the empty check, so this compares two non-empty
        // strings exactly, case included.
        if (!password.equals(verifyPassword))
        {
            showToast("Passwords do not match!");
            return;
        }
        
        final Bundle params = new Bundle();
        params.putString("firstname", firstname);
        params.putString("lastname", lastname);
        params.putString("email", email);
        params.putString("username", username);
        params.putString("password", password);
        params.putString("receipt", purchaseReceipt);
        
        // create an account at remote
        mBusyDlg.show();
        Thread thread = new Thread() {
            @Override
            public void run() {
                // This activity is passed in and also implements
                // UserAccount.NetworkResponseListener, whose onResponseReceived below handles the
                // outcome.
                new UserAccount(CreateAccount.this).createAccount(params);
            }
        };
        thread.start();
    }   // End createAccount()

    /*
     * Obtains the input text.
     * 
     * @param id            the ID of the EditText.
     * @param toastError    set to true to display a toast confirmation message if the text is invalid. 
     * @return the text on the EditText.
     */
    private String getInputText(int id, boolean toastError)
    {
        EditText edt = (EditText) findViewById(id);
        String text = edt.getText().toString();
        // With toastError false, an empty field comes back as "", not null. With it true, a field
        // hinted "Email" yields the toast "Please enter Email" and a null return.
        if (toastError && TextUtils.isEmpty(text))
        {
            showToast("Please enter " + edt.getHint());
            return null;
        }
        return text;
    }   // End getInputText()

    @Override
    public void onResponseReceived(final boolean success, final String displayMessage)
    {
        // Views and the dialog are touched only inside runOnUiThread, whatever thread delivers
        // this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mBusyDlg.dismiss();
                showToast(displayMessage);
                if (success)
                {
                    // store the primary google account
                    ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(CreateAccount.this);
                    // The Google account is stored before the layouts are swapped, so the success
                    // view appears only after the link is recorded.
                    userPrefs.setLinkedGoogleAccount(Utils.getPrimaryGoogleAccount(CreateAccount.this));
                    
                    // only then swap the view
                    findViewById(R.id.createAccountLayout).setVisibility(View.GONE);
                    findViewById(R.id.successMessageLayout).setVisibility(View.VISIBLE);
                }
            }});
        
    }   // End onResponseReceived()
}   // End class CreateAccount
