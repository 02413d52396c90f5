/*
 * Holds one response byte, stored by setResponse and read by getResponse.
 */
package com.quanetia.id3xx.meta;

public class FingerRetData {

    byte response;

    public void setResponse(byte response) {
        this.response = response;
    }

    public byte getResponse() {
        return response;
    }


}
