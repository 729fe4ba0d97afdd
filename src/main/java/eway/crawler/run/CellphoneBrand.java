/*
 * A class with no fields, methods or supertype beyond Object.
 */
package eway.crawler.run;

public class CellphoneBrand {
}
