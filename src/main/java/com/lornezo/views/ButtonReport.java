/*
 * A clickable RelativeLayout that shows an icon above a label for one POI type and reports taps
 * along with that type. The type comes from an integer XML attribute, matched against
 * Constants.POIType ids during construction. After inflation a centered vertical wrapper is added,
 * and a posted runnable fills in its icon and text using two parallel switches over the type. A
 * listener set through setOnReportButtonSelected receives taps until the view is detached.
 */
package com.lornezo.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lornezo.R;
import com.lornezo.utils.Constants;

/**
 * Report button view showing the icon and label of a POI type
 *
 */
public class ButtonReport extends RelativeLayout {

    /**
     * Callback for taps; while it is null, taps are ignored.
     */
    private OnReportButtonSelected mOnReportButtonSelected;
    /**
     * Resolved from the XML attribute; it stays null when no enum constant has a matching id.
     */
    private Constants.POIType mPOIType;

    public ButtonReport(Context context) {
        super(context);
        // Without attributes no type is resolved here, so mPOIType stays null.
        init(null);
    }

    public ButtonReport(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setClickable(true);
        // Clickability and background are set before the edit-mode check, so layout previews show
        // them too; only attribute parsing is skipped in edit mode.
        setBackgroundResource(R.drawable.selector_btn_item_report);

        if (isInEditMode()) {
            return;
        }

        if (attrs != null) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ButtonReport,
                0, 0);
            // Reads index 0 of the ButtonReport styleable array and falls back to id 1 when the
            // attribute is absent. The TypedArray is recycled right after the read.
            int type = a.getInt(0, 1);
            setPOIType(type);
            a.recycle();
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children are inflated, so the wrapper is added after any of them. The
        // click listener forwards this view and its current type.
        addWrapper();
        setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (mOnReportButtonSelected != null) {
                    mOnReportButtonSelected.onSelect(view, getPOIType());
                }
            }
        });
    }

    private void addWrapper() {
        final LinearLayout wrapper= new LinearLayout(getContext());
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // -1 is RelativeLayout.TRUE, so the wrapper is centered both horizontally and vertically.
        params.addRule(CENTER_IN_PARENT, -1);
        wrapper.setLayoutParams(params);
        addView(wrapper);
        // Icon and label are added in a later message on the UI thread. The icon goes first so
        // that it sits above the text in the vertical wrapper.
        wrapper.post(new Runnable() {
            @Override public void run() {
                addImageResource(wrapper);
                addTextResource(wrapper);
            }
        });
    }

    private void addImageResource(LinearLayout wrapper) {
        ImageView img= new ImageView(getContext());
        img.setImageResource(getImageResource());
        wrapper.addView(img);
    }

    private void addTextResource(LinearLayout wrapper) {
        TextView txt= new TextView(getContext());
        txt.setText(getString());
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        wrapper.addView(txt);
    }

    private int getImageResource() {
        // The type must be set by now, since switching on a null enum throws NullPointerException.
        // Any type without its own case, SPEED_TRAP included, falls to the speed trap icon.
        switch (getPOIType()) {
            case RED_LIGHT_CAMERA:
                return R.drawable.ic_report_red_light_camera;
            case SPEED_CAMERA:
                return R.drawable.ic_report_speed_camera;
            case SPEED_CAMERA_COMBO:
                return R.drawable.ic_report_combo_camera;
            case DUI_CHECKPOINT:
                return R.drawable.ic_report_dui_checkpoint;
            case SCHOOL_ZONE:
                return R.drawable.ic_report_school_zone;
            case DANGEROUS_CURVE:
                return R.drawable.ic_report_dangeuros_curve;
            case DANGEROUS_INTERSECTION:
                return R.drawable.ic_report_dangeuros_intersection;
            case SPEED_BUMBP:
                return R.drawable.ic_report_speed_bump;
            case ACCIDENT_TRAFFIC:
                return R.drawable.ic_report_accident_traffic;
            case RAIL_ROAD_CROSSING:
                return R.drawable.ic_report_railroad_crossing;
            case POLICE_STATION:
                return R.drawable.ic_report_police_station;
            case FLOODED_ROAD:
                return R.drawable.ic_report_floaded_roadf;
            case TORNADO_ALERT:
                return R.drawable.ic_report_tornado_alert;
            case SEVERE_WEATHER:
                return R.drawable.ic_report_severe_weather;
            case STOP_SIGN_CAMERA:
                return R.drawable.ic_report_stop_sign_camera;
            case FIRE_ALERT:
                return R.drawable.ic_report_fire_alert;
            case POT_HOLE:
                return R.drawable.ic_report_pot_hole;
            case AMBER:
                return R.drawable.ic_report_amber_alert;
            case REMINDER:
                return R.drawable.ic_report_reminder_alert;
            default: // SPEED_TRAP
                return R.drawable.ic_report_speed_trap;
        }
    }

    private String getString() {
        int resId;
        // Mirrors getImageResource case for case, so a new POI type needs an entry in both
        // switches to get its own icon and label.
        switch (getPOIType()) {
            case RED_LIGHT_CAMERA:
                resId = R.string.string_redlightcamera;
                break;
            case SPEED_CAMERA:
                resId = R.string.string_speedcamera;
                break;
            case SPEED_CAMERA_COMBO:
                resId = R.string.string_combocamera;
                break;
            case DUI_CHECKPOINT:
                resId = R.string.string_duicheckpoint;
                break;
            case SCHOOL_ZONE:
                resId = R.string.string_schoolzone;
                break;
            case DANGEROUS_CURVE:
                resId = R.string.string_dangerouscurve;
                break;
            case DANGEROUS_INTERSECTION:
                resId = R.string.string_dangerousintersection;
                break;
            case SPEED_BUMBP:
                resId = R.string.string_speedbump;
                break;
            case ACCIDENT_TRAFFIC:
                resId = R.string.string_accident;
                break;
            case RAIL_ROAD_CROSSING:
                resId = R.string.string_railroadcrossing;
                break;
            case POLICE_STATION:
                resId = R.string.string_policestation;
                break;
            case FLOODED_ROAD:
                resId = R.string.string_flooded;
                break;
            case TORNADO_ALERT:
                resId = R.string.string_tornado;
                break;
            case SEVERE_WEATHER:
                resId = R.string.string_severeweather;
                break;
            case STOP_SIGN_CAMERA:
                resId = R.string.string_stopsigncamera;
                break;
            case FIRE_ALERT:
                resId = R.string.string_firealert;
                break;
            case POT_HOLE:
                resId = R.string.string_pothole;
                break;
            case AMBER:
                resId = R.string.string_amber;
                break;
            case REMINDER:
                resId = R.string.txtReminderAlert;
                break;
            default: // SPEED_TRAP
                resId = R.string.string_speedtrap;
                break;
        }
        // Resolves the chosen id through this view's resources, giving the label for the current
        // locale.
        return getResources().getString(resId);
    }

    public void setOnReportButtonSelected(OnReportButtonSelected onSelected) {
        mOnReportButtonSelected = onSelected;
    }

    public Constants.POIType getPOIType() {
        return mPOIType;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing both drops the references to the caller's callback when the view leaves its
        // window. onFinishInflate does not run again on reattach, so this class installs no new
        // click listener afterwards.
        mOnReportButtonSelected = null;
        setOnClickListener(null);
    }

    private void setPOIType(int type) {
        // A linear scan over all constants: the first one whose getId equals type wins, and an
        // unknown id leaves the previous value.
        for (Constants.POIType poiType : Constants.POIType.values()) {
            if (poiType.getId() == type) {
                mPOIType = poiType;
                break;
            }
        }
    }

    public interface OnReportButtonSelected {
        /**
         * Called on each tap with the tapped view and its resolved POI type.
         */
        void onSelect(View v, Constants.POIType type);
    }

}
