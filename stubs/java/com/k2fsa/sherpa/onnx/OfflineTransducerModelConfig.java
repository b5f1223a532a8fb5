// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
package com.k2fsa.sherpa.onnx;

public class OfflineTransducerModelConfig {
    String encoder = "";
    String decoder = "";
    String joiner = "";

    public void setEncoder(String encoder) { this.encoder = encoder; }
    public void setDecoder(String decoder) { this.decoder = decoder; }
    public void setJoiner(String joiner) { this.joiner = joiner; }
}
