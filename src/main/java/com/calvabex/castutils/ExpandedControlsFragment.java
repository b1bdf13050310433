/*
 * Shows remote-playback controls for the current Cast session and closes its host activity with a
 * result once casting stops. onCreate finishes the activity straight away if no session exists.
 * onCreateView builds a UIMediaController, registers both listeners, inflates the layout and binds
 * the image, loading indicator, position texts, seek bar and buttons through that controller. It
 * also starts a timer that copies the seek bar's progress into seekbar_progress every two seconds.
 * When the session ends, the activity gets RESULT_OK with that progress under "seekbar_progress";
 * when the media plays to its end, it gets 100 instead.
 */
package com.calvabex.castutils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.calvabex.mflib_common.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 *   Fragment displaying Chromecast playback controls.
 */
public class ExpandedControlsFragment extends Fragment
    {
    private static final String TAG = "ExpandedControlsFrgmnt";

    /**
     * Bound to the Cast controller for display and seeking, and read by the timer task to sample
     * progress.
     */
    private SeekBar mSeekBar;
    private TextView mSubtitleTextView;
    /**
     * Created in onCreateView before any view is bound, and disposed in onDestroy.
     */
    private UIMediaController mUIMediaController;
    /**
     * Installed on the controller in onCreateView and detached again in onDestroy before the
     * controller is disposed.
     */
    private final RemoteMediaClient.Listener mPostRemoteMediaClientListener = new RemoteMediaClientListener();
    private final SessionManagerListener mSessionManagerListener = new SessionManagerListenerImpl();
    /**
     * Each finishing path and onDestroy cancels it, so the sampling task stops once the fragment
     * is leaving.
     */
    Timer timer = new Timer();
    /**
     * Holds the last non-zero seek bar value seen by the timer task, or 0 if none has been seen
     * yet.
     */
    int seekbar_progress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        CastContext castContext = CastContext.getSharedInstance(getContext());
        SessionManager sessionManager = castContext.getSessionManager();
        CastSession castSession = sessionManager.getCurrentCastSession();
        // With no current session there is nothing to control, so the caller is told to resume
        // local playback and the activity closes.
        if (castSession == null)
            {
            getActivity().setResult(Activity.RESULT_CANCELED,
                    new Intent().putExtra("resume_video", true));
            getActivity().finish();
            }
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // Must exist before loadAndSetupViews, because every setup method binds its views through
        // this controller.
        mUIMediaController = new UIMediaController(getActivity());
        mUIMediaController.setPostRemoteMediaClientListener(mPostRemoteMediaClientListener);

        CastContext castContext = CastContext.getSharedInstance(getActivity());
        // Matched by the removal in onDestroy, so the listener never outlives the fragment.
        castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener);

        // Passes container with attachToRoot false, so inflate uses container only for layout
        // parameters and returns the inflated layout as the root.
        View controllersView = inflater.inflate(R.layout.cast_expanded_controls_fragment, container, false);
        // Besides binding views, this starts the progress-sampling timer.
        loadAndSetupViews(controllersView);
        return controllersView;
        }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
        {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreate because mSubtitleTextView is only assigned during
        // onCreateView.
        updateSubtitle();
        updateToolbarTitle();
        }

    @Override
    public void onDestroy()
        {
        if (timer != null)
            {
            timer.cancel();
            }

        CastContext castContext = CastContext.getSharedInstance(getActivity());
        castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener);
        // Cleans up and sets to null the adapters and listeners attached to the media client
        if (mUIMediaController != null)
            {
            // Detaches this fragment's listener first, so no status callback reaches the fragment
            // while the controller is being disposed.
            mUIMediaController.setPostRemoteMediaClientListener(null);
            mUIMediaController.dispose();
            }
        super.onDestroy();
        }

    /**
     *   Return the last non-zero progress recorded from the seek bar.
     *
     *   @return  The current play/pause seekbar setting.
     */
    public int getSeekbarProgress()
        {
        // Reads the sampled field, not the seek bar itself, so the value can be up to about two
        // seconds old.
        return seekbar_progress;
        }

    /**
     * Reacts to receiver status: it closes the activity when the client is gone or the media has
     * finished, and keeps the title and subtitle current.
     */
    private class RemoteMediaClientListener implements RemoteMediaClient.Listener
        {
        @Override
        public void onStatusUpdated()
            {
            try
                {
                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                // A null client means there is no connected session, so the activity is cancelled
                // without a progress extra.
                if (remoteMediaClient == null)
                    {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                    getActivity().finish();
                    if (timer != null)
                        {
                        timer.cancel();
                        }
                    }
                // Runs even after finish was requested above, so the subtitle is refreshed or
                // cleared either way.
                updateSubtitle();
                // The null test keeps the idle check from running when the client is gone. Other
                // idle reasons leave the activity open.
                if (remoteMediaClient != null && remoteMediaClient.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_IDLE)
                    {
                    if (remoteMediaClient.getMediaStatus().getIdleReason() == MediaStatus.IDLE_REASON_FINISHED)
                        {
                        if (timer != null)
                            {
                            timer.cancel();
                            }
                        // Playback reached its end, so 100 is reported whatever value was sampled
                        // last.
                        getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("seekbar_progress", 100));
                        getActivity().finish();
                        }
                    }
                }
            catch (Exception e)
                {
                // Any exception raised while reading status is printed and swallowed, so it never
                // propagates out of the callback.
                e.printStackTrace();
                }
            }

        @Override
        public void onMetadataUpdated()
            {
            updateToolbarTitle();
            }

        @Override
        public void onQueueStatusUpdated()
            {
            }

        @Override
        public void onPreloadStatusUpdated()
            {
            }

        @Override
        public void onSendingRemoteMediaRequest()
            {
            // Holds only while a request is in flight; the next status update replaces it through
            // updateSubtitle.
            mSubtitleTextView.setText(getResources().getString(R.string.loading));
            }

        @Override
        public void onAdBreakStatusUpdated()
            {
            }


        }

    /**
     * setUpBackgroundImage runs first because it also assigns mSubtitleTextView.
     */
    private void loadAndSetupViews(View controllersView)
        {
        setUpBackgroundImage(controllersView);
        setUpSeekbarControls(controllersView);
        setUpTransportControls(controllersView);
        }

    private void setUpBackgroundImage(View controllersView)
        {
        ImageView backgroundImage = (ImageView) controllersView.findViewById(R.id.background_imageview);
        ProgressBar loadingIndicator = (ProgressBar) controllersView.findViewById(R.id.loading_indicator);

        mSubtitleTextView = (TextView) controllersView.findViewById(R.id.subtitle_textview);

        // The controller loads the current item's image into the view and shows the given drawable
        // when there is none.
        mUIMediaController.bindImageViewToImageOfCurrentItem(backgroundImage, -1, R.drawable.ab_transparent_democast);
        mUIMediaController.bindViewToLoadingIndicator(loadingIndicator);
        }

    private void setUpSeekbarControls(View controllersView)
        {
        TextView start_text = (TextView) controllersView.findViewById(R.id.start_text);
        TextView end_text = (TextView) controllersView.findViewById(R.id.end_text);
        mSeekBar = (SeekBar) controllersView.findViewById(R.id.seekbar);

        // Left text follows the stream position and right text the duration; both update from
        // receiver status.
        mUIMediaController.bindTextViewToStreamPosition(start_text, true);
        mUIMediaController.bindTextViewToStreamDuration(end_text);
        mUIMediaController.bindSeekBar(mSeekBar);

        // Runs on the timer's background thread, so it posts the seek bar read to the UI thread.
        TimerTask progressTask = new TimerTask()
            {
            @Override
            public void run()
                {
                getActivity().runOnUiThread(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        // Zero is skipped so a bar that falls back to 0 keeps the last position:
                        // after samples of 42 then 0, seekbar_progress stays 42.
                        if (mSeekBar != null && mSeekBar.getProgress() != 0)
                            {
                            seekbar_progress = mSeekBar.getProgress();
                            }
                        }
                    });
                }
            };

        // schedule the task to run after 1 second and then every 2 seconds...
        timer.schedule(progressTask, 1000l, 2000l);

        }

    /**
     * Only the first, third and fifth buttons of the layout are used here.
     */
    private void setUpTransportControls(View controllersView)
        {
        ImageButton btn0 = (ImageButton) controllersView.findViewById(R.id.button_image_view_1);
        ImageButton btn2 = (ImageButton) controllersView.findViewById(R.id.button_image_view_3);
        ImageButton btn4 = (ImageButton) controllersView.findViewById(R.id.button_image_view_5);

        setUpClosedCaptionButton(btn0, false, mUIMediaController);
        setUpPlayPauseToggleButton(btn2, true, mUIMediaController);
        // INVISIBLE rather than GONE keeps the button's space, so the other buttons keep their
        // positions.
        btn4.setVisibility(View.INVISIBLE);
        }

    private void setUpPlayPauseToggleButton(ImageButton btn2,
                                            boolean onDrawableResId,
                                            UIMediaController mUIMediaController)
        {
        Drawable onDrawable;
        Drawable offDrawable;

        // Gives the toggle the same borderless ripple background as the caption button.
        setButtonBackgroundResource(btn2);

        // Either branch yields the pause icon as onDrawable and the play icon as offDrawable.
        if (onDrawableResId) // Playing on loading
            {
            onDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_white_80dp);
            offDrawable = getResources().getDrawable(R.drawable.ic_play_circle_white_80dp);
            }
        else // Not playing on loading
            {
            onDrawable = getResources().getDrawable(R.drawable.ic_pause_circle_white_80dp);
            offDrawable = getResources().getDrawable(R.drawable.ic_play_circle_white_80dp);
            }

        // Set the initial image
        btn2.setImageDrawable(offDrawable);

        // bind uses the given drawables for the ON and OFF play-pause button image views
        // and also handles the callbacks for clicks and updating the image upon
        // Receiver's state updates
        mUIMediaController.bindImageViewToPlayPauseToggle(btn2, offDrawable,
                onDrawable, null, null, false);
        }

    /**
     * Resolves the theme's borderless selectable background and applies it as the button
     * background.
     */
    private void setButtonBackgroundResource(ImageButton button)
        {
        // Sets the button's background to be a more "circular" clickable area.
        int[] textSizeAttr = new int[]{android.support.v7.appcompat.R.attr.selectableItemBackgroundBorderless};
        int index = 0;
        TypedArray a = getActivity().getTheme().obtainStyledAttributes(textSizeAttr);
        // Falls back to 0 when the theme lacks the attribute; setBackgroundResource(0) then
        // removes the background.
        int resId = a.getResourceId(index, 0);
        // The TypedArray must be recycled after reading and before any other use, as
        // obtainStyledAttributes requires.
        a.recycle();
        button.setBackgroundResource(resId);
        }

    private void setUpClosedCaptionButton(ImageButton btn0,
                                          boolean ccAreOn,
                                          UIMediaController mUIMediaController)
        {
        setButtonBackgroundResource(btn0);

        Drawable ccOnDrawable;
        Drawable ccOffDrawable;

        // Both states use the same resource, so ccAreOn has no visible effect on the initial
        // image.
        ccOnDrawable = getResources().getDrawable(R.drawable.cc);
        ccOffDrawable = getResources().getDrawable(R.drawable.cc);

        btn0.setImageDrawable(ccAreOn ? ccOnDrawable : ccOffDrawable);

        // From here the controller drives this button from the media's caption tracks.
        mUIMediaController.bindViewToClosedCaption(btn0);
        }

    /**
     * Leaves the title untouched if the client, media session, media info or metadata is missing;
     * otherwise it shows the metadata title.
     */
    private void updateToolbarTitle()
        {
        RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
        if (remoteMediaClient == null || !remoteMediaClient.hasMediaSession())
            {
            return;
            }
        MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
        if (mediaInfo == null)
            {
            return;
            }
        MediaMetadata metadata = mediaInfo.getMetadata();
        if (metadata == null)
            {
            return;
            }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(metadata.getString(MediaMetadata.KEY_TITLE));
        }

    /**
     * Returns a client only when a session exists and is connected; any other case yields null,
     * which callers treat as no playback.
     */
    private RemoteMediaClient getRemoteMediaClient()
        {
        CastContext castContext = CastContext.getSharedInstance(getContext());
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        return castSession != null && castSession.isConnected() ? castSession.getRemoteMediaClient() : null;
        }

    /**
     * Shows the "casting to" text with the device's friendly name, and clears the text when the
     * session, device or name is absent.
     */
    private void updateSubtitle()
        {
        CastContext castContext = CastContext.getSharedInstance(getContext());
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (castSession != null)
            {
            CastDevice castDevice = castSession.getCastDevice();
            if (castDevice != null)
                {
                String friendlyName = castDevice.getFriendlyName();
                if (!TextUtils.isEmpty(friendlyName))
                    {
                    mSubtitleTextView.setText(getResources().getString(R.string.cast_casting_to_device, friendlyName));
                    return;
                    }
                }
            }
        mSubtitleTextView.setText("");
        }

    /**
     * Only onSessionEnded acts; all other session events are ignored.
     */
    private class SessionManagerListenerImpl implements SessionManagerListener
        {
        @Override
        public void onSessionEnded(Session session, int error)
            {
            if (timer != null)
                {
                timer.cancel();
                }
            // Reports the last sampled progress, for example 57 if that was the final non-zero
            // sample, or 0 if none was recorded.
            getActivity().setResult(Activity.RESULT_OK,
                    new Intent().putExtra("seekbar_progress", getSeekbarProgress()));
            getActivity().finish();
            }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended)
            {
            }

        @Override
        public void onSessionResumeFailed(Session session, int error)
            {
            }

        @Override
        public void onSessionStarted(Session session, String sessionId)
            {
            }

        @Override
        public void onSessionStartFailed(Session session, int error)
            {
            }

        @Override
        public void onSessionStarting(Session session)
            {
            }

        @Override
        public void onSessionEnding(Session session)
            {
            }

        @Override
        public void onSessionResuming(Session session, String sessionId)
            {
            }

        @Override
        public void onSessionSuspended(Session session, int reason)
            {
            }
        }
    }
