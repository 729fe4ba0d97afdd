/*
 * Declares a site-specific Pligg exporter whose body adds nothing to PliggExporter.
 */
package eway.crawler.export.site.pligg;

import eway.crawler.export.PliggExporter;

public class thanhnien extends PliggExporter {

}
