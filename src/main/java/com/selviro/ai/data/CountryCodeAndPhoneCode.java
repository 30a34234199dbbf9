package com.selviro.ai.data;

import com.google.gson.annotations.SerializedName;

/**
 * Each field binds to the snake_case key named in its SerializedName annotation. Renaming a Java
 * field does not change which JSON key it reads.
 */
public class CountryCodeAndPhoneCode {

	@SerializedName("chinese_name")
	private String chineseName;

	@SerializedName("country_code")
	private String countryCode;

	@SerializedName("english_name")
	private String englishName;

	@SerializedName("phone_code")
	private String phoneCode;

	public CountryCodeAndPhoneCode() {
	}

	public String getChineseName() {
		return chineseName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getEnglishName() {
		return englishName;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	public void setChineseName(String chineseName) {
		this.chineseName = chineseName;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setEnglishName(String englishName) {
		this.englishName = englishName;
	}

	public void setPhoneCode(String phoneCode) {
		this.phoneCode = phoneCode;
	}
}
