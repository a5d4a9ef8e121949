/*
 * Bean for a delivery address: recipient name and phone, region levels, street address, postcode
 * and an owning user id. GiftAddressGetApi decodes replies into it and GiftAddressSetApi sends it
 * through BeanForm, so its field names are tied to what goes over the wire.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Gift delivery address of an order.
 */
public class Address extends BaseData {
    /**
     * All text fields are plain strings with no validation; because phone and postcode are text
     * rather than numbers, leading zeros survive.
     */
    private String name;
    private String phone;
    private String county;
    private String province;
    private String city;
    private String address;
    private String postcode;
    /**
     * Has only a setter here; it is filled by the caller or by decoding and read back only through
     * serialization.
     */
    private int userId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
