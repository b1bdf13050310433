/*
 * Shows one image or video page of a story: onCreate reads the factory's arguments, and
 * onCreateView draws the feature image and then either autoplays the video or shows a play icon.
 * The public onFragmentVisible and onFragmentHidden hooks start, restore or pause playback when
 * the page comes into or out of view. Playback goes through one InlineVideoPlayer per fragment,
 * whose PlayerView and floating mute button are built lazily in the root layout and can be moved
 * to the activity for full screen and back. Video paths cast the activity to StoryView and the
 * parent to StoryDetailFragment, registering the player there and showing or removing the parent's
 * sticky player. Autoplay depends on resource flags, Wi-Fi, stored user preferences and whether
 * this page matches the current story and media index.
 */
package com.calvabex.pager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewer;
import com.calvabex.activity.StoryView;
import com.calvabex.activity.StoryViewForPush;
import com.calvabex.activity.Webkit;
import com.calvabex.exoplayer.InlineVideoPlayer;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.ConfigPrefs;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

/**
 * One page of media (image or video) inside a story's media pager; its video controls cast the
 * hosting activity to StoryView, while a pushed story's single page (StoryViewForPush) is story 0.
 */
public class StoryMediaFragment extends Fragment implements View.OnClickListener{

    /**
     * Request code for the login Webkit activity started from the locked-content dialog.
     */
    private static int REQUEST_CODE = 12;
    /**
     * Bundle keys shared by newInstance and onCreate; each value written in one must be read under
     * the same key in the other.
     */
    private static final String IMG_VIDEO = "isVdo";
    private static final String VDO_URL = "vdoUrl";
    private static final String IMG_URL = "imgUrl";
    private static final String STORY_INDEX = "storyNum";
    private static final String STORY_TITLE = "storyTitle";
    private static final String VIDEO_TITLE = "videoTitle";
    private static final String MEDIA_INDEX = "mediaNum";
    private static final String SECTION_LABEL = "sectionLabel";
    private static final String STORY_URL = "storyURL";

    private int storyNum = 0;
    private int mediaIndex = 0;
    private String imgUrl = null;
    private String vdoUrl = null;
    private String preRollAdUrl = null;
    private boolean isVideo = false;
    /**
     * Set once the user unmutes with the floating button; later mute-state resolution then treats
     * an enabled mute preference as disabled for this fragment.
     */
    private boolean isVideoManuallyUnmuted = false;

    private InlineVideoPlayer inlineExoPlayer = new InlineVideoPlayer();

    private String sectionLabel="";
    private String storyURL="";

    private ImageView imgView;
    private String storyTitle;
    private String videoTitle;
    private View progressBar;

    /**
     * Tracks whether vdoPlayer and btnMute currently live in the activity's full-screen container
     * instead of rootView; flipped only by toggleFullScreen.
     */
    private boolean isFullScreen = false;

    private TextView txtCastingStatus;

    private RelativeLayout rootView;
    private PlayerView vdoPlayer = null;
    private ImageButton btnMute = null;

    /**
     * Packs every page value into the arguments bundle so it is restored in onCreate. isVideo is
     * unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public static StoryMediaFragment newInstance(int storyNum,
                                          String storyTitle, String videoTitle, int mediaIndex, String imgUrl, Boolean isVideo, String vdoUrl, String sectionLabel, String storyURL) {
        StoryMediaFragment f = new StoryMediaFragment();
        Bundle b = new Bundle();
        b.putString(IMG_URL, imgUrl);
        b.putInt(STORY_INDEX, storyNum);
        b.putString(STORY_TITLE, storyTitle);
        b.putString(VIDEO_TITLE, videoTitle);
        b.putInt(MEDIA_INDEX, mediaIndex);
        b.putBoolean(IMG_VIDEO, isVideo);
        b.putString(VDO_URL, vdoUrl);
        b.putString(SECTION_LABEL, sectionLabel);
        b.putString(STORY_URL, storyURL);
        f.setArguments(b);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // Without arguments every field keeps its default, so the page is treated as an image with
        // no URL.
        if (args != null) {
            imgUrl = args.getString(IMG_URL);
            storyNum = args.getInt(STORY_INDEX);
            storyTitle = args.getString(STORY_TITLE);
            videoTitle = args.getString(VIDEO_TITLE);
            mediaIndex = args.getInt(MEDIA_INDEX);
            isVideo = args.getBoolean(IMG_VIDEO);
            sectionLabel = args.getString(SECTION_LABEL);
            storyURL = args.getString(STORY_URL);
            if (isVideo) {
                vdoUrl = args.getString(VDO_URL);
                // A video page with an empty or null video URL is downgraded to an image page, so
                // every later isVideo check skips playback for it.
                if (TextUtils.isEmpty(vdoUrl))
                    isVideo = false;
                else
                    preRollAdUrl = getPreRollAdUrl();
            }
        }

        Log.w("AutoPlay", "StoryMediaFragment.onCreate (" + storyNum + ", " + mediaIndex + ", " + vdoUrl);
    }

    /**
     * Decides autoplay by checking in order: the videoAutoPlay resource, Wi-Fi, a stored
     * "disabled" answer, then whether this page is current. For example, on Wi-Fi with the hint
     * already shown and autoplay enabled, a current page returns true. A non-current page always
     * returns false.
     */
    private boolean canAutoPlayVideo() {
        if (! getResources().getBoolean(R.bool.videoAutoPlay))
            return false;

        if (!NetworkHelper.isOnWiFi())
            return false;

        ConfigPrefs.UserPrefs prefs = new ConfigPrefs.UserPrefs(getContext());
        boolean isPrompted = prefs.isAutoPlayHintShown();
        if (isPrompted && !prefs.isAutoPlayEnabled())
            return false;

        boolean isCurrentFragment = isCurrentFragment();
        if (isPrompted && isCurrentFragment)
            return true;

        // First time on the current page (hint never shown): autoplay is not started now. If it
        // defaults on, the user is asked, and a yes reloads the pages so this check runs again.
        if (isCurrentFragment) {
            boolean defaultOn = getResources().getBoolean(R.bool.videoAutoPlayDefaultON);
            if (defaultOn) {
                showAutoPlayPrompt();
            }
        }

        return false;
    }

    /**
     * Asks the user once whether videos may autoplay. The yes answer stores the setting and
     * rebuilds the media pages at the current story and media indexes so new fragments re-run
     * canAutoPlayVideo. The no answer also stores the mute preference as disabled.
     */
    private void showAutoPlayPrompt() {
        final ConfigPrefs.UserPrefs userPrefs = new ConfigPrefs.UserPrefs(getContext());
        Runnable yesRunnable = new Runnable() {
            @Override
            public void run() {
                userPrefs.setAutoPlayEnabled(true);

                StoryView storyView = (StoryView)getActivity();
                storyView.reloadMediaFragments(storyView.getCurrentStoryIndex(), ((StoryDetailFragment)getParentFragment()).getCurrentMediaIndex());
            }
        };

        Runnable noRunnable = new Runnable() {
            @Override
            public void run() {
                userPrefs.setAutoPlayEnabled(false);
                userPrefs.setAutoPlayMute(getResources().getInteger(R.integer.disabled));
            }
        };

        Utils.showDialog(getActivity(), R.string.autoPlayPromptTitle, R.string.autoPlayPrompt, R.string.yes, R.string.no, yesRunnable, noRunnable);
        // Marked as shown as soon as the dialog opens, whatever the answer; canAutoPlayVideo only
        // calls this method while the flag is unset, so the prompt is not repeated.
        userPrefs.setAutoPlayHintShown(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // With a null parent the attachToRoot flag has no effect and the inflated RelativeLayout
        // itself is returned; the container's layout params are not applied.
        rootView = (RelativeLayout) inflater.inflate(R.layout.story_detail_media_fragment,
                null, true);
        imgView = (ImageView) rootView.findViewById(R.id.featureImage);
        // Tapping the feature image goes through handleMediaLaunch, which either gates on
        // subscription, plays the video inline or opens the media viewer.
        imgView.setOnClickListener(this);

        progressBar = rootView.findViewById(R.id.vdoLoading);
        txtCastingStatus = (TextView) rootView.findViewById(R.id.txtCastingStatus);
        DisplayImageOptions options = Utils.getImageOptions();
        ImageLoader.getInstance().displayImage(imgUrl, imgView, options);
        // The feature image is always displayed first, so a video page shows it behind the play
        // icon until the player view is added on top.
        if (isVideo) {
            if (canAutoPlayVideo()) {
                playVideo(true);
            } else {
                rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Called when this page becomes the visible one. A non-video page clears the activity's active
     * video fragment and player. A video page registers itself and then chooses among casting,
     * autoplay, restoring an already visible player, or showing the play icon.
     */
    public void onFragmentVisible() {

        if (!isVideo){
            ((StoryView) getActivity()).setActiveVideoFragment(null);
            ((StoryView) getActivity()).setInlineVideoPlayer(null);
            return;
        }

        ((StoryView)getActivity()).setActiveVideoFragment(this);
        ((StoryView)getActivity()).setInlineVideoPlayer(null);

        // While a Cast session is connected, local playback is suppressed: the status text names
        // the device, the sticky player is removed and the inline view hidden.
        CastContext castContext = CastContext.getSharedInstance();
        if (castContext != null && castContext.getCastState() == CastState.CONNECTED) {
            txtCastingStatus.setVisibility(View.VISIBLE);
            String friendlyNick = ((StoryView)getActivity()).getCastSession().getCastDevice().getFriendlyName();
            txtCastingStatus.setText("Casting on "+ friendlyNick);
            txtCastingStatus.bringToFront();

            ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
            if (vdoPlayer != null)
                vdoPlayer.setVisibility(View.GONE);
        } else {
            txtCastingStatus.setVisibility(View.GONE);
            // Restoring the sticky player needs a player view already made visible by an earlier
            // playVideo and a network connection; otherwise the page falls back to the play icon
            // with no registered player.
            if (canAutoPlayVideo())
                playVideo(true);
            else if (vdoPlayer != null && vdoPlayer.getVisibility() == View.VISIBLE && NetworkHelper.isNetworkConnected(getActivity(), false)) {
                ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
                ((StoryView)getActivity()).setInlineVideoPlayer(inlineExoPlayer);
            }else {
                ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
                ((StoryView)getActivity()).setInlineVideoPlayer(null);

                rootView.findViewById(R.id.playIcon).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Image pages have nothing to stop; video pages pause and drop the parent's sticky player.
     */
    public void onFragmentHidden() {
        if (!isVideo)
            return;

        stopVideo();
    }

    /**
     * Builds the player view and mute button only once per view lifetime; onDestroyView nulls both
     * so the next onCreateView gets fresh views in its new rootView.
     */
    private PlayerView createPlayer(Context context) {
        if (vdoPlayer == null) {
            vdoPlayer = (PlayerView) View.inflate(context, R.layout.exo_player_view_whiz, null);
            rootView.addView(vdoPlayer);
            btnMute = (ImageButton) View.inflate(context, R.layout.exo_player_floating_mute_button, null);
            int size = (int)getResources().getDimension(R.dimen.muteButtonSize);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            int margins = (int)getResources().getDimension(R.dimen.muteButtonMargins);
            // The bottom margin lifts the mute button above the player's controller bar by the
            // controller height plus the usual margin plus a fixed pixel offset.
            params.setMargins(0, 0, margins, (int)getResources().getDimension(R.dimen.exo_controller_height) + margins + 90);
            btnMute.setLayoutParams(params);
            rootView.addView(btnMute);
            btnMute.bringToFront();

            // Resolves the mute state: an unset preference falls back to videoAutoPlayDefaultMute,
            // and a manual unmute overrides enabled. For example, unset plus default-mute true
            // gives enabled, which becomes disabled if the user already unmuted.
            int muteState = new ConfigPrefs.UserPrefs(getActivity()).isAutoPlayMute();
            if (muteState == getResources().getInteger(R.integer.unset))
                muteState = getResources().getBoolean(R.bool.videoAutoPlayDefaultMute) ? getResources().getInteger(R.integer.enabled) : getResources().getInteger(R.integer.disabled);

            if (isVideoManuallyUnmuted && muteState == getResources().getInteger(R.integer.enabled))
                muteState = getResources().getInteger(R.integer.disabled);

            // The button's tag holds whether audio is currently muted: true shows the unmute icon,
            // false the mute icon. The click listener reads it to decide which way to toggle.
            if (!isVideoManuallyUnmuted && muteState == getResources().getInteger(R.integer.enabled)) {
                btnMute.setImageResource(R.drawable.video_unmute_button);
                btnMute.setTag(true);
            } else {
                btnMute.setImageResource(R.drawable.video_mute_button);
                btnMute.setTag(false);
            }

            btnMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageButton btnMute = (ImageButton)v;
                    Boolean isChecked = (Boolean)v.getTag();
                    // Unmuting also sets isVideoManuallyUnmuted, so a recreated player keeps sound
                    // on despite an enabled mute preference.
                    if (isChecked) {
                        isVideoManuallyUnmuted = true;
                        btnMute.setImageResource(R.drawable.video_mute_button);
                        btnMute.setTag(false);
                        inlineExoPlayer.muteAudio(false);
                    } else {
                        btnMute.setImageResource(R.drawable.video_unmute_button);
                        btnMute.setTag(true);
                        inlineExoPlayer.muteAudio(true);
                    }
                }
            });

            // Only the full-screen toggle is wired here; onClick routes it to toggleFullScreen.
            vdoPlayer.findViewById(R.id.exo_fullscreen_toggle).setOnClickListener(this);
        }
        return vdoPlayer;
    }

    /**
     * True when this page's story and media indexes match the current ones. Outside StoryView the
     * story index counts as 0, but the parent must still be a StoryDetailFragment.
     */
    private boolean isCurrentFragment() {
        int currentStoryIndex = (getActivity() instanceof StoryView) ? ((StoryView)getActivity()).getCurrentStoryIndex() : 0;
        int currentMediaIndex = ((StoryDetailFragment) getParentFragment()).getCurrentMediaIndex();

        return (storyNum == currentStoryIndex && mediaIndex == currentMediaIndex);
    }

    /**
     * Reads the pre-roll ad URL from this story's section. Any failure, including an activity of
     * neither expected type that leaves the section null, returns null.
     */
    private String getPreRollAdUrl () {
        try {
            SectionHandler.NewsSection section;
            if (getActivity() instanceof StoryView)
                section = ((StoryView) getActivity()).getSection(storyNum);
            else if (getActivity() instanceof StoryViewForPush)
                section = ((StoryViewForPush) getActivity()).getSection(storyNum);
            else
                section = null;

            return section.mPrerollAdUrl;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Starts inline playback. grabFocus true is the autoplay path, using the resolved mute
     * preference. False is the tap path, which clears the manual-unmute flag, sets the button to
     * its not-muted tag and passes 0 to initializePlayer.
     */
    private void playVideo(boolean grabFocus) {
        if (!isVideo)
            return;

        // createPlayer must run before btnMute is touched below, since the tap path relies on the
        // button it creates.
        vdoPlayer = createPlayer(rootView.getContext());
        vdoPlayer.setVisibility(View.VISIBLE);

        //set the feature image as the player's default artwork.
        final PlayerView artworkPlayer = vdoPlayer;
        DisplayImageOptions artworkOptions = Utils.getImageOptions();
        // The artwork loads asynchronously; the final local keeps the callback bound to this
        // player even if vdoPlayer is later reassigned.
        ImageLoader.getInstance().loadImage(imgUrl, artworkOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                artworkPlayer.setDefaultArtwork(loadedImage);
            }
        });


        inlineExoPlayer.create(getActivity(), vdoPlayer, vdoUrl, imgUrl, videoTitle, preRollAdUrl, progressBar, sectionLabel, storyURL);
        if (grabFocus) {
            int muteState = new ConfigPrefs.UserPrefs(getActivity()).isAutoPlayMute();
            if (muteState == getResources().getInteger(R.integer.unset))
                muteState = getResources().getBoolean(R.bool.videoAutoPlayDefaultMute) ? getResources().getInteger(R.integer.enabled) : getResources().getInteger(R.integer.disabled);

            if (isVideoManuallyUnmuted && muteState == getResources().getInteger(R.integer.enabled))
                muteState = getResources().getInteger(R.integer.disabled);

            inlineExoPlayer.initializePlayer(muteState);
        } else {
            isVideoManuallyUnmuted = false;
            btnMute.setImageResource(R.drawable.video_mute_button);
            btnMute.setTag(false);
            inlineExoPlayer.initializePlayer(0);
        }
        ((StoryDetailFragment) getParentFragment()).showStickyVideoPlayer();
        ((StoryView)getActivity()).setInlineVideoPlayer(inlineExoPlayer);
        ((StoryView)getActivity()).setActiveVideoFragment(this);
    }

    /**
     * Any exception from pausing or from the parent lookup is swallowed, so hiding a page never
     * throws.
     */
    private void stopVideo() {
        if (inlineExoPlayer != null){
            try {
                inlineExoPlayer.pauseVideo();
                ((StoryDetailFragment) getParentFragment()).removeStickyVideoPlayer();
            } catch (Exception e) {
            }
        }
    }

    public int getMediaIndex() {
        return mediaIndex;
    }

    /**
     * Releases the player and ads loader before the view goes away; the views are nulled so
     * createPlayer rebuilds them against the next rootView.
     */
    @Override
    public void onDestroyView() {

        if (inlineExoPlayer != null) {
            try {
                inlineExoPlayer.pauseVideo();
                inlineExoPlayer.releasePlayer();
                inlineExoPlayer.releaseAdsLoader();
            }catch(Exception e){}
        }
        vdoPlayer = null;
        btnMute = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback resumes in onStart on API 24 and above, where a started activity can be visible
        // in multi-window mode, and in onResume below that, so each level resumes through exactly
        // one callback and only for the current page.
        if ((Util.SDK_INT <= 23)) {
            if (inlineExoPlayer != null && isCurrentFragment()) {
                inlineExoPlayer.resumeVideo();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            if (inlineExoPlayer != null && isCurrentFragment()) {
                inlineExoPlayer.resumeVideo();
            }
        }
    }

    /**
     * Both onPause and onStop pause, so playback stops at the first of these callbacks whatever
     * the API level.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inlineExoPlayer != null) {
            inlineExoPlayer.pauseVideo();
        }
    }



    /**
     * Returns false when content is locked or an exception occurs, true otherwise. The onClick
     * caller ignores the result.
     */
    private boolean handleMediaLaunch(){
        try{

            StoryDetailFragment parent = (StoryDetailFragment) getParentFragment();

            // Unsubscribed users get a locked-content dialog whose login action picks a flow by
            // login type, compared case-insensitively: "piano" opens Webkit at the authentication
            // URL for a result. "whiz", an empty type or any other type opens the activity's login
            // page.
            if (!parent.htmlBuilder.isSubscribed){
                Runnable proceedAction = new Runnable(){
                    @Override
                    public void run() {
                        ConfigPrefs.AppPrefs appPrefs = new ConfigPrefs.AppPrefs(getActivity());
                        if (!TextUtils.isEmpty(appPrefs.getLoginType()) && appPrefs.getLoginType().equalsIgnoreCase("whiz")) {
                            ((StoryView)getActivity()).showLoginPage(false);
                        } else if (!TextUtils.isEmpty(appPrefs.getLoginType()) && appPrefs.getLoginType().equalsIgnoreCase("piano")) {
                            Intent intent = new Intent(getActivity(), Webkit.class);
                            intent.putExtra("WebKitUrl", appPrefs.getAuthenticationUrl());
                            intent.putExtra("Title", "Login");
                            intent.putExtra("WebkitSection", true);
                            intent.putExtra("FromLogin", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The static leaveCalled flag is set just before the login Webkit
                            // activity starts.
                            MFFragmentActivity.leaveCalled = true;
                            startActivityForResult(intent, REQUEST_CODE);
                        } else {
                            ((StoryView)getActivity()).showLoginPage(false);
                        }
                    }
                };

                Utils.showDialog(getActivity(), R.string.locked_content, R.string.locked_content_msg, R.string.login, android
                    .R.string
                    .cancel, proceedAction, null);
                return false;
            }else{
                // Subscribed video pages play inline only when the network check passes, but still
                // return true when offline.
                if (isVideo){
                    if (NetworkHelper.isNetworkConnected(getActivity(), true))
                        playVideo(false);

                    return true;
                }

                Intent i = null;
                SectionHandler.NewsSection section = null;

                if (getActivity() instanceof StoryView)
                    section = ((StoryView) getActivity()).getSection(storyNum);
                else if (getActivity() instanceof StoryViewForPush)
                    section = ((StoryViewForPush) getActivity()).getSection(storyNum);

                // Image pages open MediaViewer at this media index; the section is null if the
                // activity is of neither story type.
                i = new Intent(getActivity(), MediaViewer.class);
                i.putExtra("section", section);
                i.putExtra("mediaIndex", mediaIndex);
                i.putExtra("storyTitle", Utils.stripHTMLTags(storyTitle));


                try {
                    // The media list is handed over through a static setter before startActivity,
                    // so the viewer finds it when it starts.
                    MediaViewer.setMediaList(parent.htmlBuilder.mediaList);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.slide_right_to_middle,R.anim.slide_middle_to_left);
                } catch (Exception e) {
                }
            }

        }catch(Exception e){e.printStackTrace();
            return false;}
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.featureImage)
            handleMediaLaunch();
        else if (v.getId() == R.id.exo_fullscreen_toggle)
            toggleFullScreen();
    }

    /**
     * A view can have only one parent, so entering full screen detaches the player and button from
     * rootView before the activity takes them. Exiting re-adds them after the activity releases
     * them, and a failed add is only logged. The flag flips in both directions.
     */
    private void toggleFullScreen() {
        if (isFullScreen) {
            ((StoryView)getActivity()).exitFullScreen(vdoPlayer, btnMute);

            try {
                rootView.addView(vdoPlayer);
                rootView.addView(btnMute);
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            rootView.removeView(vdoPlayer);
            rootView.removeView(btnMute);

            ((StoryView) getActivity()).enterFullScreen(vdoPlayer, btnMute);
        }

        isFullScreen = !isFullScreen;
    }

    /**
     * Consumes the back press only to leave full screen on the current video page; returning false
     * lets the caller handle back normally.
     */
    public boolean onBackPressed() {
        if (this.isVideo && isFullScreen && isCurrentFragment()) {
            toggleFullScreen();
            return true;
        }

        return false;
    }

    /**
     * A null device name hides the casting status; otherwise it shows "Casting on" with the name
     * above the other views.
     */
    public void showCastingStatus(String nick, String appId) {
        if (nick == null) {
            txtCastingStatus.setVisibility(View.GONE);
        }
        else {
            this.txtCastingStatus.setVisibility(View.VISIBLE);
            txtCastingStatus.setText("Casting on "+ nick);
            txtCastingStatus.bringToFront();
        }
    }
}
