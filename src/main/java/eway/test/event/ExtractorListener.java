/*
 * Callback that TestExtractor invokes with the event built for each extraction.
 */
package eway.test.event;

public interface ExtractorListener {
    void receivedExtractorResult(XPathExtractorEvent evt);
}
