/*
 * Builds an XPathExtractorEvent from the input node and command and hands it to the registered
 * listener, if there is one.
 */
package eway.test.event;

import org.w3c.dom.Node;

public class TestExtractor {
    
private ExtractorListener extractorListener;

    public ExtractorListener getExtractorListener() {
        return extractorListener;
    }

    public void setExtractorListener(ExtractorListener extractorListener) {
        this.extractorListener = extractorListener;
    }

    public void extract(Node input, String key, String command){
        Node result = null; 
        XPathExtractorEvent evt = new XPathExtractorEvent();
        evt.setCommand(command);
        evt.setInput(input);
        evt.setResult(result);
        
        // Without a listener the event is built and then dropped, so extract has no visible
        // effect.
        if(extractorListener != null){
            extractorListener.receivedExtractorResult(evt);
        }
    }
}
