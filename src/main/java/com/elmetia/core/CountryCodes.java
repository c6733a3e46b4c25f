package com.elmetia.core;

import android.content.Context;
import android.text.TextUtils;

import com.elmetia.model.CountryCode;
import com.elmetia.sdk.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The countries a player can pick for a phone number, from the array kt_country_codes
 * ("region:dialling code" each, in the order shown). Names come from the device's locale.
 */
public class CountryCodes {

	public static ArrayList<CountryCode> getCountries(Context context) {
		String[] entries = context.getResources().getStringArray(R.array.kt_country_codes);
		ArrayList<CountryCode> countries = new ArrayList<CountryCode>(entries.length);
		Locale locale = context.getResources().getConfiguration().locale;
		for (String entry : entries) {
			int colon = entry.indexOf(':');
			CountryCode country = new CountryCode();
			country.regionCode = entry.substring(0, colon);
			country.countryCode = entry.substring(colon + 1);
			country.name = new Locale("", country.regionCode).getDisplayCountry(locale);
			countries.add(country);
		}
		return countries;
	}

	/**
	 * The country of an ISO region code such as "CN", or null when it is not in the list.
	 */
	public static CountryCode findByCountryCode(Context context, String regionCode) {
		for (CountryCode country : getCountries(context)) {
			if (country.regionCode.equalsIgnoreCase(regionCode)) {
				return country;
			}
		}
		return null;
	}

	/**
	 * The first country of a dialling code such as "86" (a leading "+" is ignored), or null.
	 */
	public static CountryCode findByAreaCode(Context context, String areaCode) {
		if (TextUtils.isEmpty(areaCode)) {
			return null;
		}
		String code = areaCode.startsWith("+") ? areaCode.substring(1) : areaCode;
		for (CountryCode country : getCountries(context)) {
			if (country.countryCode.equals(code)) {
				return country;
			}
		}
		return null;
	}
}
