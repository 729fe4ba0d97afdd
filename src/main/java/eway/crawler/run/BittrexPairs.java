/*
 * Fetches one fixed market page, selects anchors with class "menu" by XPath, and prints the page
 * text, the match count and each matched node to standard output; main runs this once and prints
 * the stack trace of any exception.
 */
package eway.crawler.run;

import eway.crawler.utils.Browser;
import eway.crawler.utils.DOMUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class BittrexPairs {
	String site = "https://cryptocoincharts.info/markets/show/bittrex";
	String menuXpath = "//a [@class='menu']";
	Browser browser = new Browser();
	
	public void indexMenu() throws Exception{
		Document document = browser.getDocument(site, true);
		NodeList nodeList = DOMUtils.xpathList(document, menuXpath);
		System.out.println(DOMUtils.textFromNode(document));
		System.out.println("Nodelist length: "+nodeList.getLength());
		for(int i = 0; i< nodeList.getLength(); i++ ){
			System.out.println("Nodelist::"+nodeList.item(i));
		}
	}
	
	public static void main(String[] args) {
		BittrexPairs bittrex = new BittrexPairs();
		try {
			bittrex.indexMenu();
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
