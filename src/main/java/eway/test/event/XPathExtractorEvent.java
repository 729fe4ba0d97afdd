package eway.test.event;

import org.w3c.dom.Node;

/**
 * What one extract call did: the command, its input node and its result node.
 */
public class XPathExtractorEvent {
    /**
     * All three start null. Each setter replaces its value and accepts null.
     */
    private String command;
    private Node input;
    private Node result;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setInput(Node input) {
        this.input = input;
    }

    public void setResult(Node result) {
        this.result = result;
    }
}
