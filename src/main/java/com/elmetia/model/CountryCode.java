package com.elmetia.model;

/**
 * A country a phone number can belong to: its name in the device's language, its ISO region code
 * ("CN") and its dialling code ("86").
 */
public class CountryCode
{
	public String name;
	public String regionCode;
	public String countryCode;
}
