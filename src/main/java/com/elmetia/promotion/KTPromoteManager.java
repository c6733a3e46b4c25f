package com.elmetia.promotion;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registry of the promotion (native ad) positions, the ad network services and the layouts, and
 * the rules shared between positions. The SDK ships no ad network and is sent no promotion config,
 * so nothing registers a position or a service here: positionById answers null, every service is
 * off, and no unit is ever loaded.
 */
public class KTPromoteManager {

	/**
	 * The layout codes a position may name.
	 */
	public static final List<String> SUPPORTED_LAYOUTS = Collections.unmodifiableList(Arrays.asList(
			KTPromoteUIProvider.LAYOUT_CODE_POPUP, KTPromoteUIProvider.LAYOUT_CODE_BANNER_LARGE,
			KTPromoteUIProvider.LAYOUT_CODE_BANNER, KTPromoteUIProvider.LAYOUT_CODE_CARD,
			KTPromoteUIProvider.LAYOUT_CODE_FULLSCREEN));

	private static final Map<String, KTPromotePosition> positions = Collections.synchronizedMap(new HashMap<String, KTPromotePosition>());
	private static final Map<String, KTPromoteService> services = Collections.synchronizedMap(new HashMap<String, KTPromoteService>());
	private static final Map<String, KTPromoteLayout> layouts = new HashMap<String, KTPromoteLayout>();

	static {
		addLayout(KTPromoteUIProvider.LAYOUT_CODE_POPUP, 300);
		addLayout(KTPromoteUIProvider.LAYOUT_CODE_BANNER_LARGE, 100);
		addLayout(KTPromoteUIProvider.LAYOUT_CODE_BANNER, 50);
		addLayout(KTPromoteUIProvider.LAYOUT_CODE_CARD, 250);
		addLayout(KTPromoteUIProvider.LAYOUT_CODE_FULLSCREEN, 480);
	}

	private static void addLayout(String code, int height) {
		layouts.put(code, new KTPromoteLayout(code, height));
	}

	/**
	 * Null when no position is configured under that code.
	 */
	public static KTPromotePosition positionById(String positionId) {
		return positionId == null ? null : positions.get(positionId);
	}

	public static KTPromoteService serviceByName(String name) {
		return name == null ? null : services.get(name);
	}

	/**
	 * A service is enabled when it is registered and its network is available.
	 */
	public static boolean isServiceEnabled(String name) {
		KTPromoteService service = serviceByName(name);
		return service != null && service.isAvailable();
	}

	public static KTPromoteLayout findLayout(String code) {
		return code == null ? null : layouts.get(code);
	}

	/**
	 * Builds the strategy a config object names with its "code"; null for an unknown code.
	 */
	public static KTPromoteStrategy createStrategy(JSONObject json) {
		if (json == null) {
			return null;
		}
		KTPromoteStrategy strategy;
		switch (json.optString("code")) {
		case "list":
			strategy = new KTPromoteStrategy.List();
			break;
		case "limited_units":
			strategy = new KTPromoteStrategy.LimitedUnits();
			break;
		case "limited_times":
			strategy = new KTPromoteStrategy.LimitedTimes();
			break;
		case "min_interval":
			strategy = new KTPromoteStrategy.MinInterval();
			break;
		case "delay_close":
			strategy = new KTPromoteStrategy.DelayClose();
			break;
		case "delay_display":
			strategy = new KTPromoteStrategy.DelayDisplay();
			break;
		case "page_view":
			strategy = new KTPromoteStrategy.PageView();
			break;
		default:
			return null;
		}
		strategy.fromJSON(json);
		return strategy;
	}

	/**
	 * Fills the unit with the data of a unit cached by another position, if one can lend it.
	 */
	public static boolean cloneDataForUnit(KTPromoteUnit unit) {
		synchronized (positions) {
			for (KTPromotePosition position : positions.values()) {
				if (position != unit.getPosition() && position.cloneDataTo(unit)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The units cached by all enabled positions.
	 */
	public static int countEnabledUnits() {
		int count = 0;
		synchronized (positions) {
			for (KTPromotePosition position : positions.values()) {
				if (position.isEnabled()) {
					count += position.availableUnits().size();
				}
			}
		}
		return count;
	}

	/**
	 * The manager adds no limit of its own beyond the positions' strategies: each type the config
	 * defines (1 to 3) may display.
	 */
	public static boolean checkDisplayableForType(int type) {
		return type >= 1 && type <= 3;
	}

	/**
	 * After a position showed a unit, the strategies whose "scope" param is SCOPE_TYPE share their
	 * state with the strategies of the same code on the other positions of that type, so their
	 * limits count across the type.
	 */
	public static void notifyStrategies(KTPromotePosition shown) {
		synchronized (positions) {
			for (KTPromotePosition position : positions.values()) {
				if (position == shown || position.configuration.type != shown.configuration.type) {
					continue;
				}
				for (KTPromoteStrategy strategy : shown.configuration.strategies.values()) {
					if (strategy.param("scope", KTPromoteStrategy.SCOPE_POSTION) != KTPromoteStrategy.SCOPE_TYPE) {
						continue;
					}
					KTPromoteStrategy other = position.configuration.strategies.get(strategy.code);
					if (other != null) {
						other.copyStateFrom(strategy);
					}
				}
			}
		}
	}

	/**
	 * A clicked unit is not handed out again: it leaves every position's cache. Its view stays
	 * where it is shown.
	 */
	public static void onPromoteUnitInvalidated(KTPromoteUnit unit) {
		synchronized (positions) {
			for (KTPromotePosition position : positions.values()) {
				position.availableUnits().remove(unit);
			}
		}
	}
}
