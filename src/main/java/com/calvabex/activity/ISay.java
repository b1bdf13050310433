/*
 * Shows a dialog where a reader enters name, phone, email and comments, optionally picks one photo
 * or video, and emails everything to an editor address taken from app preferences. setupUI fills
 * the contact fields from saved user preferences and wires the buttons. Tapping the photo
 * placeholder checks storage permission, then launches a picker; onActivityResult turns the result
 * into a file path in mstrSelectedImagePath and shows a thumbnail. The send action runs
 * validateUpload, which saves the contact fields, requires comments and passes the composed text
 * to sendEmail; a successful SEND_EMAIL result dismisses the dialog.
 */
package com.calvabex.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.MFApp;

import java.io.File;
import java.lang.reflect.Method;

/**
 * This dialog is used to get input from a reader and send the input to the
 * newspaper/magazine editor as an email as iSay input or iSay news input
 *
 */
public class ISay extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "ISAY_DIALOG_FRAGMENT";
    private View mParentView = null;
    /**
     * Request codes given to startActivityForResult; onActivityResult uses them to tell a media
     * pick (1) from an email send (2).
     */
    private final int SELECT_MEDIA = 1;
    private final int SEND_EMAIL = 2;
    /**
     * Filesystem path of the picked media, or null when nothing usable has been picked; sendEmail
     * attaches a file only when this is non-null.
     */
    private String mstrSelectedImagePath = null;
    /**
     * Set by whichever picker button was tapped last; onActivityResult reads it to choose between
     * the image thumbnail lookup and the reflective video thumbnail lookup.
     */
    private final int MEDIA_CHOICE_PHOTO = 1;
    private final int MEDIA_CHOICE_VIDEO = 2;
    private int miMediaChoice = MEDIA_CHOICE_PHOTO; // by default we choose photo
    /**
     * The permission request goes through ActivityCompat with the host activity, so its result is
     * delivered to the activity, and the picker only opens on a later tap once the permission is
     * granted.
     */
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
    private String iSayTitle;
    /**
     * Set in onCreateDialog and read by getVisibility; nothing in this class clears it, so it
     * keeps the last created instance.
     */
    private static ISay iSay;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into its dialog
        // itself.
        mParentView = inflater.inflate(R.layout.i_say, container, false);
        setupUI();
        return mParentView;
    }

    private void setupUI() {
        // Phones get a plain white background. Other devices keep the layout's background and
        // instead get a centred, 22sp messages label with a 70-pixel left margin.
        if (MFApp.isPhone()) {
            mParentView.setBackgroundColor(Color.WHITE);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(70, 5, 5, 5);
            layoutParams.gravity = Gravity.CENTER;
            ((TextView) mParentView.findViewById(R.id.messages)).setLayoutParams(layoutParams);
            ((TextView) mParentView.findViewById(R.id.messages)).setTextSize(22f);
        }
        ((TextView) mParentView.findViewById(R.id.cancelAction)).setOnClickListener(this);

        // Kept in a field because sendEmail reuses the same title in the email subject.
        iSayTitle = new ConfigPrefs.AppPrefs(getActivity()).getIsayTitle();
        ((TextView) mParentView.findViewById(android.R.id.title)).setText(iSayTitle);

        // Each contact field is prefilled from the values validateUpload last saved; a null
        // preference means nothing was saved and leaves the field empty.
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
        EditText etName = (EditText) mParentView.findViewById(R.id.name);
        etName.setTag("name");
        UIUtils.setEditTextClearButtonListener(etName);
        String userName = userPrefs.getUserName();
        if (userName != null) {
            etName.setText(userName);
        }

        EditText etPhone = (EditText) mParentView.findViewById(R.id.phone);
        etPhone.setTag("phone");
        UIUtils.setEditTextClearButtonListener(etPhone);
        String userPhnNo = userPrefs.getUserPhone();
        if (userPhnNo != null) {
            etPhone.setText(userPhnNo);
        }

        EditText etEmail = (EditText) mParentView.findViewById(R.id.email);
        etEmail.setTag("email");
        UIUtils.setEditTextClearButtonListener(etEmail);
        String userEmail = userPrefs.getUserEmail();
        if (userEmail != null) {
            etEmail.setText(userEmail);
        }

        ((ImageButton) mParentView.findViewById(R.id.photo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the thumbnail button and the add button lead to the same photo-or-video
                // choice.
                getMediaChoice();
            }
        });
        ((Button) mParentView.findViewById(R.id.btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMediaChoice();
            }
        });
        ((TextView) mParentView.findViewById(R.id.sendAction)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateUpload stops here, without sending, when the comments are empty.
                validateUpload();
            }
        });
    }

    /**
     * Builds a dialog with no title bar and a transparent window, so the inflated layout draws its
     * own frame, and resizes the window for the soft keyboard so fields stay reachable.
     * setCancelable(false) blocks outside touches and the default back handling, while the
     * overridden onBackPressed still dismisses it. The instance is also stored in the static iSay.
     */
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.setCancelable(false);
        iSay = this;
        return dialog;
    }


    /**
     * The window size is applied here, once the dialog exists, and again in
     * onConfigurationChanged. setCancelable(false) is repeated because DialogFragment copies its
     * own cancelable flag onto the dialog.
     */
    public void onResume() {
        setPageSize();
        setCancelable(false);
        super.onResume();
    }

    public void onConfigurationChanged(Configuration newConfig) {

        setPageSize();
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Only forwards to the superclass; no permission result is acted on in this class.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Phones fill the screen with MATCH_PARENT in both directions; other devices use the
     * dialogWidth and dialogHeight dimensions, converted to pixels.
     */
    private void setPageSize() {
        int width = WindowManager.LayoutParams.MATCH_PARENT;
        int height = WindowManager.LayoutParams.MATCH_PARENT;
        if (!MFApp.isPhone()) {
            width = getResources().getDimensionPixelSize(R.dimen.dialogWidth);
            height = getResources().getDimensionPixelSize(R.dimen.dialogHeight);
        }
        getDialog().getWindow().setLayout(width, height);
    }

    /**
     * Without READ_EXTERNAL_STORAGE this only requests the permission and shows no picker. With
     * it, an alert offers Photo (positive) or Video (negative). Each choice records miMediaChoice
     * before starting an ACTION_PICK chooser with SELECT_MEDIA, so onActivityResult knows which
     * thumbnail to build.
     */
    public void getMediaChoice() {
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

        } else {
            // The later setCancelable(false) overrides the earlier true, so this alert closes only
            // through one of its two buttons.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setMessage("You want to add Photo Or Video?")
                    .setCancelable(true)
                    .setPositiveButton("Photo", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            miMediaChoice = MEDIA_CHOICE_PHOTO;
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, "Select Media"),
                                    SELECT_MEDIA);
                        }
                    })
                    .setNegativeButton("Video", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            miMediaChoice = MEDIA_CHOICE_VIDEO;
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("video/*");
                            startActivityForResult(Intent.createChooser(intent, "Select Media"),
                                    SELECT_MEDIA);
                        }
                    }).setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * The button has no listener, so tapping Continue just closes the alert.
     */
    public void messageBox(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(message)
                .setPositiveButton("Continue", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Finds the MediaStore image row whose DATA column equals filePath and returns that row's
     * micro-kind thumbnail. Only the first matching row is used, and the result is null when the
     * query returns no rows.
     */
    public Bitmap getThumbnail(String filePath) throws Exception {
        ContentResolver cr = getActivity().getContentResolver();
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        // Get the cursor
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                MediaStore.Images.ImageColumns.DATA + "=?",
                new String[]{filePath}, null);
        int id;
        Bitmap bm = null;
        if (cursor != null && cursor.moveToFirst()) {
            int idCol = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            id = cursor.getInt(idCol);
            // The cursor is closed before the thumbnail call because only the row id is needed
            // from it.
            cursor.close();
            bm = MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
        } else {
            cursor.close();
        }

        return bm;
    }


    /**
     * Only RESULT_OK counts as success. For a media pick, a file: URI supplies its path directly
     * and any other URI goes through getMediaPath. Any exception is printed and otherwise ignored.
     * A successful email result dismisses the dialog. A non-OK result other than RESULT_CANCELED
     * shows an error toast, while a cancel is silent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_MEDIA) {
                try {
                    Uri selectedImage = data.getData();
                    if (data.getScheme() != null && data.getScheme().equals("file")) {
                        mstrSelectedImagePath = selectedImage.getPath();
                    } else {
                        mstrSelectedImagePath = getMediaPath(selectedImage);
                    }
                    // The path was just overwritten, so a null here drops any earlier pick and
                    // sendEmail attaches nothing, while the buttons keep their current visibility.
                    if (mstrSelectedImagePath != null) {
                        ((Button) mParentView.findViewById(R.id.btn)).setVisibility(View.INVISIBLE);
                        ImageButton imageButton = (ImageButton) mParentView.findViewById(R.id.photo);
                        imageButton.setVisibility(View.VISIBLE);
                        if (miMediaChoice == MEDIA_CHOICE_PHOTO) {
                            Bitmap bitmap = getThumbnail(mstrSelectedImagePath);
                            if (bitmap != null) {
                                imageButton.setImageBitmap(bitmap);
                            }
                        } else if (miMediaChoice == MEDIA_CHOICE_VIDEO) {
                            // False means the video thumbnail API could not be resolved; the path
                            // is still kept, so the video is attached anyway.
                            if (!setVideoThumbnail(selectedImage)) {
                                messageBox("Thumbnail for selected video cannot be shown in your version of Android OS. Still your selected video will be attached and sent to "
                                        + getString(R.string.appName));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == SEND_EMAIL) {
                dismiss();
            }
        } else if (requestCode == SEND_EMAIL && resultCode != Activity.RESULT_CANCELED) {
            ((MFFragmentActivity) getActivity()).showToast("Error sending email! Please try again...!!");
        } else if (requestCode == SELECT_MEDIA && resultCode != Activity.RESULT_CANCELED) {
            ((MFFragmentActivity) getActivity()).showToast("Error selecting photo/video! Please try again...!!");
        }
    }

    /**
     * Reaches MediaStore.Video.Thumbnails through reflection. Returns false only when the class,
     * its MICRO_KIND field or its getThumbnail method cannot be resolved. Once they resolve, it
     * returns true even if the thumbnail call throws or returns null, and in that case the button
     * image stays as it was.
     */
    public boolean setVideoThumbnail(Uri videoUri) {
        boolean bSet = true;
        Class videoThumbnailsClass;
        Integer MICRO_KIND;
        Method videoThumbnailsThumbnailMethod;
        try {
            // get the class of the Thumbnails class
            videoThumbnailsClass = Class.forName("android.provider.MediaStore$Video$Thumbnails");
            // get the value returned in the MICRO_KIND static field
            MICRO_KIND = (Integer) videoThumbnailsClass.getField("MICRO_KIND").get(null);
            // get the method signature for the Video Thumbnails.getThumbnail method
            videoThumbnailsThumbnailMethod = videoThumbnailsClass.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
        } catch (Exception e) {
            e.printStackTrace();
            bSet = false;
            return bSet;
        }
        try {
            ImageButton imageButton = (ImageButton) mParentView.findViewById(R.id.photo);
            // The first argument to invoke is ignored because getThumbnail is static. The id comes
            // from getImageOrigId and is -1 when that lookup failed.
            Bitmap bitmap = (Bitmap) videoThumbnailsThumbnailMethod.invoke(videoThumbnailsClass, getActivity().getContentResolver(), getImageOrigId(videoUri), MICRO_KIND, null);
            if (bitmap != null) {
                imageButton.setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bSet;
    }

    /**
     * Returns the DATA column of the first row for the URI. A null cursor, a missing column or an
     * empty result throws inside the try, is printed, and gives null.
     */
    public String getMediaPath(Uri uri) {
        try {
            String[] archiveProjection = {MediaStore.Images.Media.DATA};
            Cursor archiveCursor = getActivity().getContentResolver().query(uri, archiveProjection, null, null, null);
            int column_index = archiveCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            archiveCursor.moveToFirst();
            String selectedImagePath = archiveCursor.getString(column_index);
            archiveCursor.close();
            return selectedImagePath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads column 0 (_ID) of the first row. Despite its name, columnIndex holds that id value.
     * Returns -1 on any failure, including a null cursor or no rows.
     */
    public int getImageOrigId(Uri videoUri) {
        try {
            String[] filePathColumn = {MediaStore.Images.Thumbnails._ID};
            Cursor archiveCursor = getActivity().getContentResolver().query(videoUri, filePathColumn, null, null, null);
            archiveCursor.moveToFirst();
            int columnIndex = archiveCursor.getInt(0);
            archiveCursor.close();
            return columnIndex;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Shows a disclaimer naming the paper, and only I Agree builds and starts the email. The
     * recipient is the iSay address from app preferences, or a built-in default when that is null
     * or empty. The subject is the paper name followed by the iSay title in parentheses. The
     * picked file is attached as a file: URI when one exists. If no app handles the intent, a
     * chooser is started instead, and either way the result returns as SEND_EMAIL.
     */
    public void sendEmail(final String strMsgText) {
        final String paperName = new ConfigPrefs.AppPrefs(getActivity()).getPaperName();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage("By uploading photos or videos, you certify that you have all rights to them and grant the "
                + paperName + " permission to use them in any form.").setCancelable(true).setTitle("Disclaimer:").setPositiveButton("I Agree", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setData(Uri.parse("mailto:" + "editor@newsdesk.example"));
                String isayEmailId = new ConfigPrefs.AppPrefs(getActivity()).getIsayEmailId();
                String[] strEmailArray;
                if (isayEmailId != null && isayEmailId.length() > 0) {
                    strEmailArray = new String[]{isayEmailId};
                } else {
                    strEmailArray = new String[]{"editor@newsdesk.example"};//Just a Default Editor Email address
                }
                try {

                    intent.putExtra(Intent.EXTRA_EMAIL, strEmailArray);
                    intent.putExtra(Intent.EXTRA_SUBJECT, paperName + " ("
                            + iSayTitle + ")");
                    intent.putExtra(Intent.EXTRA_TEXT, strMsgText);
                    if (mstrSelectedImagePath != null) {

                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mstrSelectedImagePath)));
                    }
                    intent.setType("message/rfc822");
                    startActivityForResult(intent, SEND_EMAIL);

                } catch (android.content.ActivityNotFoundException ex) {
                    startActivityForResult(Intent.createChooser(intent, "Send mail..."), SEND_EMAIL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The trimmed name, phone and email are saved to user preferences before anything is checked,
     * so they are remembered even when sending is refused. Empty comments after trimming focus the
     * comments field, show a toast and return false. True only means the disclaimer was shown, not
     * that mail was sent.
     */
    public boolean validateUpload() {

        String strComments, strName, strPhone, strEmail;
        strName = ((EditText) mParentView.findViewById(R.id.name))
                .getText().toString().trim();
        ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getActivity());
        userPrefs.setUserName(strName);

        strPhone = ((EditText) mParentView.findViewById(R.id.phone))
                .getText().toString().trim();
        userPrefs.setUserPhone(strPhone);

        strEmail = ((EditText) mParentView.findViewById(R.id.email))
                .getText().toString().trim();
        userPrefs.setUserEmail(strEmail);

        EditText etComments = ((EditText) mParentView.findViewById(R.id.comments));
        strComments = etComments.getText().toString().trim();
        if (strComments.length() == 0) {
            etComments.requestFocus();
            ((MFFragmentActivity) getActivity()).showToast("Please enter comments");
            return false;
        }

        // Example: for name N, email E, phone P and comments C, the body is four newline-separated
        // lines: Sender Name: N, Email Id: E, Phone#: P, Comments: C.
        strComments = "Sender Name: " + strName + "\n" + "Email Id: "
                + strEmail + "\n" + "Phone#: " + strPhone + "\n"
                + "Comments: " + strComments;

        sendEmail(strComments);

        return true;
    }

    /**
     * Only the cancel label uses this listener; it closes the dialog without sending anything.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancelAction) {
            dismiss();
        }
    }
    /**
     * False until a dialog has been created; after that, it follows the visibility of the last
     * created instance. Exceptions are printed and give false.
     */
    public static boolean getVisibility() {
        boolean retVal = false;
        try {
            retVal = (iSay !=null && iSay.isVisible());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }
}
