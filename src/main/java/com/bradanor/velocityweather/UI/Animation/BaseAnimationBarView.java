/*
 * Builds the animation bar's widgets from a layout and relays user input to a presenter that the
 * subclass supplies through getPresenter. Button clicks and seekbar drags go out as presenter
 * calls, and the presenter pushes date, progress and state back through showDate, showProgress and
 * showState. Attaching to a window hands this view to the presenter, and detaching releases it.
 */
package com.bradanor.velocityweather.UI.Animation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bradanor.velocityweather.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A Animation bar view
 *
 * Subclasses provide the presenter that receives the user's actions and drives the view.
 */
public abstract class BaseAnimationBarView extends LinearLayout implements AnimationBarContracts.IAnimationBarView {
    /**
     * Horizontal seekbar padding in pixels. positionInfoLabel subtracts it on both sides, so it
     * must match the padding applied in initViews.
     */
    private final int padding = 20;
    /**
     * Formats the label as hour, minutes and AM/PM marker, e.g. 3:05 PM.
     */
    final private SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm aa", Locale.US);

    private ImageButton stateButton;
    private SeekBar progressSeekBar;
    private Button nowButton;
    private TextView infoLabel;

    public BaseAnimationBarView(Context context) {
        super(context);
        initViews();
    }

    public BaseAnimationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseAnimationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Called from every constructor. Inflating with attachToRoot true makes the layout's children
     * part of this view, which the findViewById lookups rely on. The seekbar and label stay
     * invisible until showState reports PLAYING or PAUSED.
     */
    private void initViews() {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);
        li.inflate(R.layout.vw_animation_bar, this, true);

        stateButton = (ImageButton) findViewById(R.id.vw_animationbar_state_button);
        progressSeekBar = (SeekBar) findViewById(R.id.vw_animationbar_progress_seekbar);
        progressSeekBar.setVisibility(INVISIBLE);
        nowButton = (Button) findViewById(R.id.vw_animationbar_now_button);
        infoLabel = (TextView) findViewById(R.id.vw_animationbar_info);
        infoLabel.setVisibility(INVISIBLE);

        stateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected flag mirrors PLAYING as set in showState, so an unselected button
                // asks to play and a selected one asks to pause. The flag changes only when the
                // presenter calls showState.
                if (stateButton.isSelected() == false)  {
                    play();
                } else {
                    pause();
                }
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user reach the presenter, so updates made through showProgress
                // are not echoed back. The label follows the thumb in both cases.
                if (fromUser) {
                    getPresenter().onProgressChanged(progress);
                }
                positionInfoLabel(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // AnimationBar responds to this by switching to PAUSED.
                getPresenter().onStartProgressChanged();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        progressSeekBar.setPadding(this.padding, 0, this.padding,0);

        nowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNow();
            }
        });
    }

    /**
     * Notifies the Presenter that the play button was clicked
     */
    private void play() {
        getPresenter().onPlayButtonClick();

    }

    /**
     * Notifies the Presenter that the pause button was clicked
     */
    private void pause() {
        getPresenter().onPauseButtonClick();
    }

    /**
     * Notifies the Presenter that the now button was clicked
     */
    private void goToNow() {
        getPresenter().onNowButtonClick();
    }

    /**
     * Moves the info label so it is centered over the thumb as the seekbar is dragged or clicked.
     * @param progress Integer, the progress value of the seekbar
     */
    private void positionInfoLabel(int progress) {
        // The cast requires the label's parent in the inflated layout to be a RelativeLayout.
        RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) infoLabel.getLayoutParams();

        // Treats progress as a percentage of the padded track and adds half the thumb width.
        // Example: a width of 540 gives a 500 px track and 5 px per step, so progress 50 with a 30
        // px thumb gives 250 + 15 = 265.
        int seekBarWidth = progressSeekBar.getWidth() - (padding*2);
        int progressX = (seekBarWidth/100) * progress;
        progressX += (int) (progressSeekBar.getThumb().getBounds().width() * 0.5);

        // Continuing the example, with seekbar left 0 and an 80 px label: 0 + 20 + 265 - 40 = 245,
        // which centers the label over the thumb.
        int left = (progressSeekBar.getLeft() + padding + progressX);
        left -= infoLabel.getWidth() * 0.5;
        labelParams.leftMargin = left;

        infoLabel.setLayoutParams(labelParams);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // AnimationBar replays its stored date, progress and state here, so the widgets match the
        // presenter after every attach.
        getPresenter().onViewAttached(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getPresenter().onViewDetached();
    }

    /**
     * Gets the Animation Bar presenter
     * @return IAnimationBarPresenter the animation bar presenter
     */
    @NonNull
    protected abstract AnimationBarContracts.IAnimationBarPresenter getPresenter();

    @Override
    public void showDate(Date date) {
        if (date != null) {
            String dateString = dateFormat.format(date);
            infoLabel.setText(dateString);
        } else {
            infoLabel.setText("");
        }
    }

    @Override
    public void showProgress(int progress) {
        progressSeekBar.setProgress(progress);
        positionInfoLabel(progress);
    }

    /**
     * PLAYING and PAUSED differ only in the button's selected flag. STOPPED or null hides the
     * seekbar and label.
     */
    @Override
    public void showState(AnimationBar.AnimationBarState state) {
        if (state == AnimationBar.AnimationBarState.PLAYING) {
            showInfoLabel();
            showSeekBar();
            stateButton.setSelected(true);
        } else if (state == AnimationBar.AnimationBarState.PAUSED) {
            showInfoLabel();
            showSeekBar();
            stateButton.setSelected(false);
        } else {
            hideInfoLabel();
            hideSeekBar();
            stateButton.setSelected(false);
        }
    }

    /**
     * Shows the info label
     */
    private void showInfoLabel () {
        infoLabel.setVisibility(VISIBLE);
    }

    /**
     * Hides the info label
     */
    private void hideInfoLabel () {
        // INVISIBLE rather than GONE keeps the label's space, so the surrounding widgets do not
        // shift.
        infoLabel.setVisibility(INVISIBLE);
    }

    /**
     * Shows the seekbar
     */
    private void showSeekBar() {
        progressSeekBar.setVisibility(VISIBLE);
    }

    /**
     * Hides the seekbar
     */
    private void hideSeekBar() {
        progressSeekBar.setVisibility(INVISIBLE);
    }
}
