/*
 * An Item subtype that adds no fields or behaviour of its own.
 */
package eway.crawler.model;

public class BreakItem extends Item{
	
	
}
