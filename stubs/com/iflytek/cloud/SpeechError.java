// Stand-in for iFlytek's SpeechError: why recognition failed (code and description).
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(int code, String description) {
        super(code + ": " + description);
    }
}
