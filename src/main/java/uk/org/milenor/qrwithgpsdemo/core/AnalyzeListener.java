/*
 * Callback type through which a finished analysis hands back its CheckResult.
 */
package uk.org.milenor.qrwithgpsdemo.core;

public abstract class AnalyzeListener {
    public abstract void analyzeCallback(CheckResult result);
}
