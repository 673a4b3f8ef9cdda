/*
 * Wraps a SeekBar and a label TextView inflated from the virus_alert_slider layout, mapping the
 * bar's zero-based positions onto the range min to max. Callers set the label, range and start
 * value through setInitialValues after construction; until then labelString is null and the range
 * is 0 to 100. Each progress change recomputes value, rewrites the label and notifies the
 * registered VirusAlertSliderListener, and only user-driven changes are counted for wasModified.
 */
package com.lornezo.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornezo.R;

public class VirusAlertSliderView extends LinearLayout {

    protected String labelString;
    private int labelRes;
    protected TextView txtLabel;
    private SeekBar seekBar;
    private int min = 0;
    private int max = 100;
    private int progress = 0;
    private int value = 0;
    /**
     * Equals min; it is added to a bar position to get the shown value and subtracted to go back.
     */
    private int difference;
    private int onProgressChangedCount;
    private VirusAlertSliderListener virusAlertSliderListener;

    public VirusAlertSliderView(Context context) {
        super(context);
        init(context, null);
    }

    public VirusAlertSliderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VirusAlertSliderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public VirusAlertSliderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Inflation must come first so findViews can locate the children, and the seek bar must be
     * found before its values are set; the listener is attached last, so this first setup raises
     * no callback.
     */
    private void init(Context context, @Nullable AttributeSet attrs){
        inflateView(context);
        findViews();

        initSeekBarValues();

        setSeekBarListener();
    }

    private void inflateView(Context context){
        inflate(context, R.layout.virus_alert_slider, this);
    }

    private void findViews(){
        txtLabel = (TextView) findViewById(R.id.txtName);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
    }

    public void setInitialValues(int labelRes, int min, int max, int progress){
        Context ctx = getContext();

        this.labelRes = labelRes;
        this.labelString = ctx.getString(labelRes);
        this.min = min;
        this.max = max;
        this.progress = progress;
        initSeekBarValues();
    }

    private void initSeekBarValues() {
        // offset between the seek bar position (starting at 0) and the shown value
        difference = max-(max-min);

        // The max is set before the progress so the new position is not clipped to the old max.
        // For min 1, max 4 and progress 6, the bar runs 0 to 3, progress clamps to 4 and the bar
        // is placed at 3.
        seekBar.setMax(max - min);

        if(progress < min){
            progress = min;
        } else if (progress > max){
            progress = max;
        }

        // value takes progress after the clamping above.
        value = progress;

        updateProgressValueView();

        // When reached from setInitialValues the listener is already attached, so this may fire
        // onProgressChanged with fromUser false, which recomputes the same value and notifies the
        // listener without counting as a modification.
        seekBar.setProgress(progress - difference);
    }

    private void setSeekBarListener() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onProgressChangedCount++;
                }
                // This reverses the mapping in initSeekBarValues, so bar position 0 gives min.
                value = progress + difference;
                updateProgressValueView();
                if(virusAlertSliderListener != null) {
                    virusAlertSliderListener.sliderValueChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    protected void updateProgressValueView(){
        String text = labelString + " " + value;

        if(text != null){
            txtLabel.setText(text);
        }
    }

    public int getValue(){
        return this.value;
    }

    public boolean wasModified(){
        // True once the user has moved the slider.
        return onProgressChangedCount > 0;
    }

    public void setVirusAlertSliderListener(VirusAlertSliderListener virusAlertSliderListener) {
        this.virusAlertSliderListener = virusAlertSliderListener;
    }
}
