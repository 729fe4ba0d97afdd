package eway.crawler.extractor;

import java.lang.reflect.Method;

/**
 * A registered handler: the method and the instance it is invoked on.
 */
public class ExtractorCommand {
    private Object instance;
    private Method method;

    /**
     * Both values are kept exactly as passed; nothing checks that the method belongs to the
     * instance's class.
     */
    public ExtractorCommand(Object instance, Method method) {
        this.instance = instance;
        this.method = method;
    }

    public Object getInstance() {
        return instance;
    }

    public Method getMethod() {
        return method;
    }
}
