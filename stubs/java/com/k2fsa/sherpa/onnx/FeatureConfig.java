// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    int sampleRate = 16000;
    int featureDim = 80;

    public void setSampleRate(int sampleRate) { this.sampleRate = sampleRate; }
    public void setFeatureDim(int featureDim) { this.featureDim = featureDim; }
}
