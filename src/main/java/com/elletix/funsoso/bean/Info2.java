/*
 * Text/value pair with an optional http string, used for choices such as cities and store types.
 */
package com.elletix.funsoso.bean;

/**
 * 文本-值 bean（服务器键 Text、Value、Http），如城市、门店类型、选项
 */

public class Info2 {

    private String text;
    private String value;
    private String http;

    public Info2() {
    }

    /**
     * This constructor leaves http null; the no-argument one lets the setters fill all three
     * fields.
     */
    public Info2(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHttp() {
        return http;
    }

    public void setHttp(String http) {
        this.http = http;
    }
}
