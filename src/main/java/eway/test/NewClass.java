/*
 * Rebuilds a URL from just the protocol, host and port of a longer URL and prints it, dropping the
 * path and fragment.
 */
package eway.test;

import java.net.MalformedURLException;
import java.net.URL;

public class NewClass {
    public static void main(String[] args) throws MalformedURLException{
        URL url = new URL("http://support.userful.com/wiki/index.php/UMs/Manuals/UserGuide/UML/2011#The_Install_Wizard");
        // No port is given, so getPort returns -1 and the printed URL has no port.
        URL domain = new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
        System.out.println(domain.toString());
    }
}
