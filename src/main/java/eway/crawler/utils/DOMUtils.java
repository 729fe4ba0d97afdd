package eway.crawler.utils;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * XPath 1.0 look-ups and text or markup of W3C nodes.
 */
public class DOMUtils {

	/**
	 * The first node the expression selects from base, or null.
	 */
	public static Node xpath(Node base, String expr) throws XPathExpressionException {
		// A new XPath is built per call because XPath objects are not thread-safe. From an
		// element, "//a" still searches the whole document; ".//a" stays under base.
		return (Node) XPathFactory.newInstance().newXPath().evaluate(expr, base, XPathConstants.NODE);
	}

	public static NodeList xpathList(Node base, String expr) throws XPathExpressionException {
		// If nothing matches, the result is an empty list, not null.
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(expr, base, XPathConstants.NODESET);
	}

	/**
	 * The node's text, an attribute's value; null throws.
	 */
	public static String textFromNode(Node node) {
		if (node instanceof Document) {
			// A Document's own text content is null in DOM, so the root element is read instead.
			node = ((Document) node).getDocumentElement();
		}
		return node.getTextContent();
	}

	/**
	 * An element or document as markup without declaration, an attribute or text as its value,
	 * null for null.
	 */
	public static String xmlFromNode(Node node) {
		if (node == null) {
			return null;
		}
		if (node instanceof Attr || node instanceof Text) {
			return node.getNodeValue();
		}
		// A Document has no owner document, hence the check.
		Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
		LSSerializer serializer = ((DOMImplementationLS) document.getImplementation()).createLSSerializer();
		// Without this, every result would start with an <?xml ...?> line.
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString(node);
	}
}
