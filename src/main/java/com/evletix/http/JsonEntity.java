/*
 * Request body that carries a JSONObject's text and reports its content type as application/json
 * instead of StringEntity's default.
 */
package com.evletix.http;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

class JsonEntity extends StringEntity {

    /**
     * Set only by the two-argument constructor and null otherwise, which leaves the charset
     * parameter out of the header.
     */
    private String charset;

    public JsonEntity(JSONObject jsonObject) throws UnsupportedEncodingException {
        // The text is encoded with StringEntity's default charset, and the content type names no
        // charset.
        super(jsonObject.toString());
    }

    public JsonEntity(final JSONObject jsonObject, final String encoding)
            throws UnsupportedEncodingException {
        super(jsonObject.toString(), encoding);
        // With an encoding of "UTF-8", getContentType returns application/json; charset=UTF-8.
        charset = encoding;
    }

    /**
     * Reports application/json, with the charset when one was given.
     */
    @Override
    public Header getContentType() {
        return new BasicHeader(HTTP.CONTENT_TYPE, charset == null ? "application/json" : "application/json; charset=" + charset);
    }

    
}
