package com.elletix.funsoso.constants;

/**
 * Shared string keys. As interface fields they are implicitly public static final, so any class
 * can use them without an instance.
 */
public interface SPConstants {
    String USER_NAME = "userName";
    String USER_CODE = "userCode";
    String ROLE_CODE = "roleCode";
    String CITY = "city";
    String CITY_CODE = "cityCode";
    String IS_LOGIN = "isLogin";
    String IS_ONCE = "isOnce";
    String CITY_OF_MY_TASK = "cityOfMyTask";
    String CITY_OF_GET_TASK = "cityOfGetTask";
    String TOKEN = "token";
}
