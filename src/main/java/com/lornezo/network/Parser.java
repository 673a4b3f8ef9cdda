package com.lornezo.network;

import com.lornezo.model.FreeSubscription;
import com.lornezo.model.Subscription;
import com.lornezo.utils.Constants.SubscriptionType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the subscription data of the API answers: a plan is
 * {"id","name","days_remaining","max_devices","price_in_cents","devices_remaining","play_id","best_deal"},
 * the free plan {"status","name","message"}.
 */
public class Parser {

	private Parser() {
	}

	/** The user's plan; "null" (no plan) throws. */
	public static Subscription parseSubscription(String json) throws JSONException {
		return parseSubscription(new JSONObject(json));
	}

	/** The offered plans, in display order. */
	public static List<Subscription> parseSubscriptions(String json) throws JSONException {
		// An empty array gives an empty list.
		JSONArray array = new JSONArray(json);
		List<Subscription> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			result.add(parseSubscription(array.getJSONObject(i)));
		}
		return result;
	}

	public static FreeSubscription parseFreeSubscription(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		FreeSubscription free = new FreeSubscription();
		// status and name are required and throw when missing. A missing message gives "".
		free.setStatus(object.getInt("status"));
		free.setName(object.getString("name"));
		free.setMessage(object.optString("message"));
		return free;
	}

	private static Subscription parseSubscription(JSONObject object) throws JSONException {
		// id, name, days_remaining and max_devices are required. price_in_cents is kept as text
		// and is "" when absent.
		Subscription subscription = new Subscription(object.getInt("id"), object.getString("name"),
				object.getInt("days_remaining"), object.getInt("max_devices"), object.optString("price_in_cents"));
		// Defaults to 0 when absent.
		subscription.setActiveDeviceRemaining(object.optInt("devices_remaining"));
		// optString would turn a JSON null into the text "null", so that is checked first. An
		// absent key also gives null.
		String playId = object.isNull("play_id") ? null : object.optString("play_id", null);
		subscription.setPlayIdentifier(playId);
		subscription.setSubscriptionType(typeOf(playId));
		// Defaults to false when absent.
		subscription.setIsBestDeal(object.optBoolean("best_deal"));
		return subscription;
	}

	/** The plan type whose store product id is playId; FREE for a plan without one. */
	private static SubscriptionType typeOf(String playId) {
		// The first type with a matching id wins. Types without a store id are skipped, so a null
		// or unknown playId gives FREE.
		for (SubscriptionType type : SubscriptionType.values()) {
			if (type.getGoogleId() != null && type.getGoogleId().equals(playId)) {
				return type;
			}
		}
		return SubscriptionType.FREE;
	}
}
