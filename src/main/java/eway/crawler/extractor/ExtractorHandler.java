package eway.crawler.extractor;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * ExtractorHandler, sử dụng Java Reflection để thực thi các hàm extract cho từng trang web
 * 
 */
public class ExtractorHandler {
    // key -> extractorCommand
    public Hashtable<String, ExtractorCommand> map = new Hashtable<String, ExtractorCommand>();

    /**
     * Registered handlers keyed by config key, e.g. "merchant.image".
     */
    public Hashtable<String, ExtractorCommand> getMap() {
        return this.map;
    }

    public void setMap(Hashtable<String, ExtractorCommand> map) {
        this.map = map;
    }

    /**
     * Registers the named method of the instance as the handler for the key.
     * @param key
     * @param instance
     * @param name
     * @param paramType
     */
    @SuppressWarnings("unchecked")
    public void register(String key, Object instance, String name, Class[] paramType) {
        try {
            // The method must be public and match paramType exactly; otherwise the error is only
            // printed and the key stays unregistered.
            Method m = instance.getClass().getMethod(name, paramType);
            map.put(key, new ExtractorCommand(instance, m));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Invokes the handler registered for the key.
     * 
     * @param key
     * @param input
     * @return
     * @throws Exception
     */
    public Object invoke(String key, Object[] input) throws Exception {
        // Callers check the map first, so the exception below is only for direct use with an
        // unknown key.
        ExtractorCommand extractorCommand = map.get(key);
        if (extractorCommand == null)
            throw new NullPointerException("Chưa được đăng ký !" + key + "\t" + input.getClass().toString());
        // Exceptions thrown by the handler arrive wrapped in InvocationTargetException.
        Object result = extractorCommand.getMethod().invoke(extractorCommand.getInstance(),
                input);
        return result;
    }

}
