/*
 * Loads the XPath configuration for one site name and uses it as the collection that
 * processFromUrl iterates.
 */
package eway.test;

import eway.crawler.config.ConfigurationUtils;

/*
 * Just for test only
 */
public class TestItemExtractor extends TestBaseItemExtractor {

    public TestItemExtractor(String siteName) {
        configCollection = ConfigurationUtils.loadAllConfig("xpathConfig/" + siteName).get(siteName);
    }
}
