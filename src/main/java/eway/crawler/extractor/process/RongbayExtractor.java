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

/**
 * Same as the dashed extractor, but full dates are slash-separated, e.g. "05/03/2015".
 */
public class RongbayExtractor {

	@MethodHandlerAnnotation(key = "message.date")
	public Date extractPostDate(Node node) throws IOException, ParseException {
		String strDate = "";
		String nodeText = DOMUtils.textFromNode(node);
		Matcher m = FULL_DATE_FORMAT_PATTERN.matcher(nodeText);
		if (m.find()) {
			strDate = m.group();
			// A slash-separated match is parsed with a slash pattern, while the short form below
			// stays dash-separated. "yy" reads a two-digit year as a recent one and a four-digit
			// year as it is.
			return DateUtils.parseDate(strDate, new String[] { "dd/MM/yy" });
		}
		m = SHORT_DATE_FORMAT_PATTERN.matcher(nodeText);
		if (m.find()) {
			strDate = m.group();
			Calendar calendar = Calendar.getInstance();
			// Appends the current year, giving "dd-MM-yyyy" for the dash pattern below.
			strDate = strDate + "-" + calendar.get(Calendar.YEAR);
			return DateUtils.parseDate(strDate, new String[] { "dd-MM-yyyy" });
		}
		// Falls back to the current time when no date is found.
		return new Date();

	}

	private static Pattern FULL_DATE_FORMAT_PATTERN = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2,4})");
	private static Pattern SHORT_DATE_FORMAT_PATTERN = Pattern.compile("(\\d{1,2})-(\\d{1,2})");
}
