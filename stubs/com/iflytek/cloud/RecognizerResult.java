// Stand-in for iFlytek's RecognizerResult: one recognition result as the service's JSON text.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }
}
