/*
 * An empty class that declares no fields, constructors or methods.
 */
package eway.crawler.classhackloader;

public class ConfigPackageLoader {
}
