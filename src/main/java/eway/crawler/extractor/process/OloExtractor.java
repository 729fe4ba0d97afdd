/*
 * Reads a post date from a DOM node's text for the "message.date" handler: a day-month-year match
 * is parsed first, then a day-month match with the current year added, and with neither the
 * current time is returned.
 */
package eway.crawler.extractor.process;

import eway.crawler.model.MethodHandlerAnnotation;
import eway.crawler.utils.DOMUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.DateUtils;
import org.w3c.dom.Node;

public class OloExtractor {
	@MethodHandlerAnnotation(key = "message.date")
	public Date extractPostDate(Node node) throws IOException, ParseException {
		String strDate = "";
		String nodeText = DOMUtils.textFromNode(node);
		Matcher m = FULL_DATE_FORMAT_PATTERN.matcher(nodeText);
		if (m.find()) {
			strDate = m.group();
			// "yy" reads a two-digit year as a recent one and a four-digit year as it is.
			return DateUtils.parseDate(strDate, new String[] { "dd-MM-yy" });
		}
		// Tried second because it also matches the start of a full date; "7-11" becomes "7-11-"
		// plus the current year, parsed as 7 November.
		m = SHORT_DATE_FORMAT_PATTERN.matcher(nodeText);
		if (m.find()) {
			strDate = m.group();
			Calendar calendar = Calendar.getInstance();
			strDate = strDate + "-" + calendar.get(Calendar.YEAR);
			return DateUtils.parseDate(strDate, new String[] { "dd-MM-yyyy" });
		}
		return new Date();

	}

	private static Pattern FULL_DATE_FORMAT_PATTERN = Pattern.compile("(\\d{1,2})-(\\d{1,2})-(\\d{2,4})");
	private static Pattern SHORT_DATE_FORMAT_PATTERN = Pattern.compile("(\\d{1,2})-(\\d{1,2})");
}
