/*
 * User profile reply that Gson fills from snake_case JSON keys named in SerializedName and that
 * ActiveAndroid can store in the UserInfo table, keyed by _id. Getters return fields unchanged.
 * isMale and hasPremiumPlan turn the sex and tariff enums into booleans, and both give false when
 * the field is null or holds the other constant.
 */
package ru.renmeto.ecgmob.api.responses;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;

@Table(name = "UserInfo", id = "_id")
public class UserInfo extends Response {

	@Column(name = "firstName")
	@SerializedName("first_name")
	private String firstName;

	@Column(name = "lastName")
	@SerializedName("last_name")
	private String lastName;

	@Column(name = "sex")
	private Sex sex;

	/**
	 * Gson matches the JSON value to a constant name, so only "M" or "F" fill sex; no
	 * SerializedName is given, so the JSON key is "sex".
	 */
	enum Sex {
		M,
		F
	}

	@Column(name = "birthdate")
	private String birthdate;

	@Column(name = "deviceNumber")
	@SerializedName("device_number")
	private String deviceNumber;

	@Column(name = "tariffPlanType")
	@SerializedName("tariff_plan_type")
	private Tarif tariffPlanType;

	/**
	 * Lowercase constant names let the JSON values "basic" and "full" match directly.
	 */
	enum Tarif {
		basic,
		full
	}

	/**
	 * The column is named tarifValid, unlike both the field and the JSON key tariff_plan_valid.
	 */
	@Column(name = "tarifValid")
	@SerializedName("tariff_plan_valid")
	private String tariffPlanValid;

	@Column(name = "email")
	@SerializedName("email")
	private String email;

	@Column(name = "phone")
	@SerializedName("phone")
	private String phone;

	@SerializedName("url_buy")
	@Column(name = "url_buy")
	private String urlBuy;

	@SerializedName("url_login")
	@Column(name = "url_login")
	private String urlLogin;

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Sex getSex() {
		return sex;
	}

	public String getBirthdate() {
		return birthdate;
	}

	public String getDeviceNumber() {
		return deviceNumber;
	}

	public Tarif getTariffPlanType() {
		return tariffPlanType;
	}

	public String getTariffValid() {
		return tariffPlanValid;
	}

	public String getUrl_buy() {
		return urlBuy;
	}

	public String getUrl_login() {
		return urlLogin;
	}

	public boolean isMale() {
		return sex == Sex.M;
	}

	public boolean hasPremiumPlan() {
		return tariffPlanType == Tarif.full;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}
