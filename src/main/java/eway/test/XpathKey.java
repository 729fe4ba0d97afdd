/*
 * String-valued annotation that is recorded in class files but cannot be read by reflection at run
 * time.
 */
package eway.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
@interface XpathKey {
    String value();
}
