/*
 * Uses RomsDownloadExporter unchanged, adding no members of its own.
 */
package eway.crawler.export.site;

import eway.crawler.export.RomsDownloadExporter;

public class romsDownload extends RomsDownloadExporter {

}
