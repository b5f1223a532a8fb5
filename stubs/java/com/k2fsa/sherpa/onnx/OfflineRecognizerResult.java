// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult {
    private final String text;

    OfflineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}
