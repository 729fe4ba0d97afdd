/*
 * Uses the WordPress exporter unchanged for this site.
 */
package eway.crawler.export.site;

import eway.crawler.export.WordPressExpoter;

public class dulichvietnam extends WordPressExpoter {

}
