/*
 * Runtime-retained annotation with a string and an int, which TestAnnotation reads back by
 * reflection.
 */
package eway.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@interface Author {

    public String value();

    public int tuoi();
}
