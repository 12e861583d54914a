// Stand-in for TensorFlow Lite's NNAPI delegate (no JVM build is served here); the Interpreter
// stand-in computes on the CPU whatever is added.
package org.tensorflow.lite.nnapi;

/**
 * Empty in this stub, unlike TensorFlow Lite's, which has close() and Options.
 */
public class NnApiDelegate {
}
