package com.elletix.funsoso.constants;

/**
 * Two base addresses held as interface constants. Both end in a slash.
 */
public interface URLConstant {
    //App接口地址
    String URL_1 = "http://api.example/Api1/";

    //用户/项目接口地址
    String URL_2 = "http://api.example/Api2/";
}
