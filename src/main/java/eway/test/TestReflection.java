/*
 * Only constructs an ExtractorHandler, so running it exercises just that constructor.
 */
package eway.test;

import eway.crawler.extractor.ExtractorHandler;

public class TestReflection {
    public static void main(String[] args) throws Exception {
        ExtractorHandler extractorHandler = new ExtractorHandler();
    }
}
