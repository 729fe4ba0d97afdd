/*
 * Minimal class whose public method returns its argument unchanged, used as a reflection target.
 */
package eway.test;

class Olo {
    public String getPostDate(String xpath){
        return xpath;
    }
}
