/*
 * Empty entry point; running it does nothing.
 */
package eway.test;

public class TestReflectionDemo {

    public static void main(String[] args){
    }
}
