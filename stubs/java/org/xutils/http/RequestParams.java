// Replacement of xUtils 3 written for this project: the parts of a request the app sets.
package org.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private final String uri;
    private String bodyContent;
    private int connectTimeout = 15 * 1000;
    private final List<String[]> queryParams = new ArrayList<String[]>();
    private final List<Object[]> bodyParams = new ArrayList<Object[]>();

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public void setBodyContent(String bodyContent) {
        this.bodyContent = bodyContent;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void addQueryStringParameter(String name, String value) {
        queryParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new Object[]{name, value});
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new Object[]{name, file});
    }

    public String getUri() {
        return uri;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public List<String[]> getQueryStringParams() {
        return queryParams;
    }

    /** Each entry is {name, String or File}. */
    public List<Object[]> getBodyParams() {
        return bodyParams;
    }
}
