/*
 * Declares ItemNormalizer, an empty public class with no fields or methods.
 */
package eway.crawler.core;

public class ItemNormalizer {

}
