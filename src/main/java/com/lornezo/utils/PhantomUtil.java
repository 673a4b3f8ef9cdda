/*
 * Static helpers for an Android app: restarting the app or the current activity in a fresh task,
 * building priced subscription copies from store SKU details, clamping and applying window
 * brightness, and forwarding analytics events to Flurry. The methods share no state.
 * getSubscriptionsSet works in two passes: it first collects matching SKUs in plan order, then
 * copies each plan and consumes those matches by position.
 */
package com.lornezo.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.android.billingclient.api.SkuDetails;
import com.flurry.android.FlurryAgent;
import com.lornezo.activities.ActivitySplash;
import com.lornezo.model.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhantomUtil {

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private PhantomUtil(){}

    public static void restartApp(final Activity activity) {
        Intent intent = new Intent(activity, ActivitySplash.class);
        // NEW_TASK with CLEAR_TASK discards the activities of the current task, so the splash
        // screen starts as the root of a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void restartActivity(final Activity activity) {
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Relaunches the caller's own class in a cleared task, with a boolean extra set to true on
        // the new intent.
        intent.putExtra("KEY_ACTIVITY_RESTART", true);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Builds one copy per entry of plans, in plans order; the input subscriptions are not modified.
     */
    public static ArrayList<Subscription> getSubscriptionsSet(List<SkuDetails> internalSkus, List<Subscription> plans) {

        ArrayList<Subscription> subscriptions = new ArrayList<>();
        // Durations are picked by position: the first plan gets 30, the second 366, and so on.
        // index advances only when store data matched, so with no matches every plan gets 30.
        final int[] duration = {30, 366, 1096, 99999, 30};
        int index = 0;

        ArrayList<SkuDetails> matchedSkus = new ArrayList<>();
        // For each plan, the loop keeps the first non-null SKU whose id equals the plan's store
        // identifier. A plan with no such SKU adds nothing, so matchedSkus follows plan order.
        for (Subscription sub : plans) {
            for (int i = 0; i < internalSkus.size(); i++) {
                String sku = sub.getPlayIdentifier();
                if (internalSkus.get(i) != null) {
                    if (internalSkus.get(i).getSku().equals(sku)) {
                        matchedSkus.add(internalSkus.get(i));
                        break;
                    }
                }
            }
        }


        for (Subscription sub : plans) {
            Subscription newSub = new Subscription(sub);
            newSub.setDurationInDays(duration[index]);
            if (matchedSkus.size() > 0) {
                // Store data is matched by position, not by id, so it lines up only when every
                // subscription found a SKU. If only some matched, matchedSkus is shorter than plans
                // and this get overruns.
                SkuDetails details = matchedSkus.get(index);
                newSub.setLocalizedPrice(details.getPrice());
                newSub.setDescriptionFromPlay(details.getDescription());
                newSub.setPlayIdentifier(details.getSku());
                index += 1;
            }
            subscriptions.add(newSub);
        }
        return subscriptions;
    }

    public static void setBrightness(int value, final Activity activity) {
        // Clamps the value to 1..100 and then scales it to 0.01..1.0: 0 becomes 0.01, 40 becomes
        // 0.4 and 150 becomes 1.0.
        float flvalue = (value <= 1) ? 1 : value;
        flvalue = (flvalue >= 100) ? 100 : flvalue;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = flvalue / 100;
        activity.getWindow().setAttributes(lp);
    }

    public static void trackFlurryDataParams(Constants.FlurryEvent eventName, HashMap<Constants.FlurryParam, String> params) {
        HashMap<String, String> mapParams = new HashMap<String, String>();
        for (Map.Entry<Constants.FlurryParam, String> entry : params.entrySet()) {
            // Enum keys are replaced by their string values. If two keys share a value, only one
            // entry survives, chosen by HashMap iteration order.
            mapParams.put(entry.getKey().getValue(), entry.getValue());
        }
        trackFlurryData(eventName, mapParams);
    }

    public static void trackFlurryData(Constants.FlurryEvent eventName, HashMap<String, String> params) {
        FlurryAgent.logEvent(eventName.getValue(), params);
    }

}
