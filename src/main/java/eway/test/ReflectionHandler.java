/*
 * Calls Olo.getPostDate by reflection with the argument "abc" and prints what it returns.
 */
package eway.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Use java reflection to call a method!!!
 */
class ReflectionHandler {
    public static void main(String[] args) throws IllegalAccessException, IllegalArgumentException, NoSuchMethodException, InvocationTargetException{
        Olo olo = new Olo();
        // getMethod matches on name and parameter types, so String.class selects the overload that
        // takes one String.
        Method method = olo.getClass().getMethod("getPostDate", String.class);
        Object ret = method.invoke(olo, "abc");
        System.out.println(ret.toString());
    }
}
