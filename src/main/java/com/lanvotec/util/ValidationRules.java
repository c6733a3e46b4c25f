/*
 * Validates values against named rules parsed from a JSON array. parseRule turns each object with
 * an "items" array into a GroupRule that combines its children with "and" or "or", and any other
 * object into a ConditionRule whose type selects a check on the value's string form. Rules are
 * stored by name, so a later rule with the same name replaces an earlier one, and validate returns
 * false for a name with no rule.
 */
package com.lanvotec.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidationRules {

	abstract static class Rule {
		protected String name;
		protected String type;

		protected void parse(JSONObject object) {
			this.name = object.optString("name");
			this.type = object.optString("type");
		}

		public abstract boolean matches(Object value);

	}

	static class ConditionRule extends Rule {
		Object value1, value2, value3, value4;

		@Override
		protected void parse(JSONObject object) {
			super.parse(object);
			this.value1 = object.opt("value1");
			this.value2 = object.opt("value2");
			this.value3 = object.opt("value3");
			this.value4 = object.opt("value4");
		}

		@Override
		public boolean matches(Object value) {
			// Whitespace-only text fails non-empty, and since its string form isn't empty it also
			// fails the null check below.
			if ("non-empty".equals(type)) {
				return value != null
						&& !TextUtils.isEmpty(value.toString().trim());
			} else if ("null".equals(type)) {
				return value == null || TextUtils.isEmpty(value.toString());
			} else if ("range".equals(type)) {
				double number;
				try {
					// A null value throws inside the try and so fails the range check like any
					// non-numeric text.
					number = Double.parseDouble(value.toString());
				} catch (Exception ex) {
					return false;
				}
				return inRange(number);
			} else if ("char-regex".equals(type)) {
				if (value == null) {
					return false;
				}
				// Each character is tested on its own with find, so value1 should describe one
				// allowed character: with "[a-z]", "ab" passes and "a1" fails at '1'. An empty
				// string passes.
				Pattern p = Pattern.compile(this.value1.toString());
				CharSequence input = value.toString();
				Matcher m;
				int length = input.length();
				for (int i = 0; i < length; i++) {
					m = p.matcher(input.subSequence(i, i + 1));
					if (!m.find()) {
						return false;
					}
				}
				return true;
			} else if ("length".equals(type)) {
				if (value == null) {
					return false;
				}
				int length = value.toString().length();
				// Counts UTF-16 chars and checks that length against the same bounds as the range
				// type.
				double number = ((Number) length).doubleValue();

				return inRange(number);
			} else if ("select".equalsIgnoreCase(type)) {
				// Here the type is compared case-insensitively, unlike the other types.
				// String.equals matches only a String value, so an Integer 3 never matches the
				// option "3".
				if (this.value1 instanceof JSONArray) {
					JSONArray array = (JSONArray) this.value1;
					int length = array.length();
					for (int i = 0; i < length; i++) {
						String option = array.optString(i);
						if (option.equals(value)) {
							return true;
						}
					}

				}
				return false;
			} else {
				return false;
			}
		}

		private boolean inRange(double number) {
			// value1 and value2 are the optional lower and upper bounds; value3 and value4, which
			// must be JSON booleans when present, make the matching bound exclusive. With value1
			// 0, value3 true and value2 10, the number 0 fails and 10 passes.
			boolean result = true;
			if (this.value1 != null) {
				boolean borderMet = false;
				if (this.value3 != null) {
					borderMet = (Boolean) this.value3;
				}
				double min = Double.parseDouble(this.value1.toString());
				if (borderMet) {
					result = number > min;
				} else {
					result = result && number >= min;
				}
			}
			if (this.value2 != null) {
				boolean borderMet = false;
				if (this.value4 != null) {
					borderMet = (Boolean) this.value4;
				}
				double max = Double.parseDouble(this.value2.toString());
				if (borderMet) {
					result = result && number < max;
				} else {
					result = result && number <= max;
				}
			}
			return result;
		}

	}

	static class GroupRule extends Rule {
		List<Rule> children = new ArrayList<Rule>();

		@Override
		protected void parse(JSONObject object) {
			super.parse(object);

			JSONArray items = object.optJSONArray("items");

			if (items != null) {
				int length = items.length();
				for (int i = 0; i < length; i++) {
					JSONObject item = items.optJSONObject(i);
					Rule r = ValidationRules.parseRule(item);
					this.children.add(r);
				}
			}
		}

		@Override
		public boolean matches(Object value) {
			// An empty group never matches, whether its type is "and" or "or".
			if (children.isEmpty()) {
				return false;
			}
			if ("and".equals(this.type)) {
				for (Rule rule : this.children) {
					if (!rule.matches(value)) {
						return false;
					}
				}
				return true;
			} else if ("or".equals(this.type)) {
				for (Rule rule : this.children) {
					if (rule.matches(value)) {
						return true;
					}
				}
				return false;
			} else {
				return false;
			}
		}
	}

	private Map<String, Rule> rulesByName = Collections
			.synchronizedMap(new HashMap<String, Rule>());

	private static Rule parseRule(JSONObject object) {
		Rule r = null;
		if (object != null) {
			// The presence of an "items" array, not the type, decides between a group and a
			// condition.
			JSONArray obj = object.optJSONArray("items");
			if (obj != null) {
				r = new GroupRule();

			} else {
				r = new ConditionRule();

			}
			r.parse(object);
		}
		return r;
	}

	private ValidationRules(JSONArray array) {
		parseRules2(array);
	}

	public static ValidationRules parseRules(JSONArray array) {
		return new ValidationRules(array);
	}
	/**
	 * Can be called again on an existing instance to add rules or to replace rules of the same
	 * name.
	 */
	public void parseRules2(JSONArray array){
		if (array != null) {
			int length = array.length();
			for (int i = 0; i < length; i++) {
				JSONObject item = array.optJSONObject(i);
				Rule r = parseRule(item);
				if (r != null) {
					rulesByName.put(r.name, r);
				}
			}
		}
	}
	public boolean validate(String name, Object value) {
		Rule r = rulesByName.get(name);
		if (r != null) {
			return r.matches(value);
		}
		return false;
	}
}
