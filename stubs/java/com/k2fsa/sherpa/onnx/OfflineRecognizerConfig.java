// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    FeatureConfig featConfig = new FeatureConfig();
    OfflineModelConfig modelConfig = new OfflineModelConfig();
    String decodingMethod = "greedy_search";
    int maxActivePaths = 4;

    public void setFeatConfig(FeatureConfig featConfig) { this.featConfig = featConfig; }
    public void setModelConfig(OfflineModelConfig modelConfig) { this.modelConfig = modelConfig; }
    public void setDecodingMethod(String decodingMethod) { this.decodingMethod = decodingMethod; }
    public void setMaxActivePaths(int maxActivePaths) { this.maxActivePaths = maxActivePaths; }
}
