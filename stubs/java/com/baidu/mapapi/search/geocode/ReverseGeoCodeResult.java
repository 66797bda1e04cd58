// Stand-in for Baidu search SDK's ReverseGeoCodeResult: the address of a point. Outside every known
// place the address is null and the AddressComponent's fields are null.
package com.baidu.mapapi.search.geocode;

/**
 * Has no error code, unlike the SDK's result, so a miss shows only as null address, city and
 * district.
 */
public class ReverseGeoCodeResult {
    private final String address;
    private final AddressComponent addressDetail;

    ReverseGeoCodeResult(String address, AddressComponent addressDetail) {
        this.address = address;
        this.addressDetail = addressDetail;
    }

    public String getAddress() {
        return address;
    }

    public AddressComponent getAddressDetail() {
        return addressDetail;
    }

    public static class AddressComponent {
        public String city;
        public String district;
    }
}
