/*
 * Carries one mall exchange item whose fields hold the server values noted beside them. All fields
 * are unchecked strings. Only equals and hashCode add behaviour, and both key on the item id that
 * nickName holds.
 */
package com.evletix.model;

/**
 * A mall exchange item of the user centre. Equality follows the item id, so a list holds each
 * item once.
 */
public class UserInfo {

	private String nickName; // item id ("id")
	private String avatarUrl; // "malltitle"
	private String phone; // "mallicon"
	private String email; // "mallgold"
	private String address; // "mallmemo"
	private String city; // "mallexplain"
	private String province; // "awardsurplus"
	private String country; // "status"
	private String zipCode; // "exchangetype"

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Two items are equal when both carry the same non-null id, such as "7". An item with a
		// null id passes only the identity check above, so it equals no other instance.
		return nickName != null && o instanceof UserInfo && nickName.equals(((UserInfo) o).nickName);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes. A null id falls back to the identity
		// hash, so such an item counts as distinct in a HashSet or as a HashMap key.
		return nickName != null ? nickName.hashCode() : System.identityHashCode(this);
	}
}
