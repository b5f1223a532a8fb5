// Stand-in for sherpa-onnx's Android library (no registry here serves it): only what OnDeviceSttPlugin calls.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    OfflineTransducerModelConfig transducer = new OfflineTransducerModelConfig();
    String tokens = "";
    int numThreads = 1;
    String provider = "cpu";

    public void setTransducer(OfflineTransducerModelConfig transducer) { this.transducer = transducer; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
    public void setProvider(String provider) { this.provider = provider; }
}
