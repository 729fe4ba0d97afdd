/*
 * Builds file names and storage directories for downloaded images and files. A name comes either
 * from a slug of a title plus an extension guessed from the URL, or from the URL's last path
 * segment cleaned by renameFile. Directory paths are based on the current date, and
 * makeImageFolder also cycles through sub-folders using the static SUB_FOLDER_COUNT shared by
 * every caller in the process.
 */
package eway.crawler.core;

import com.galaxy.framework.util.StringUtil;

import java.sql.Timestamp;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class CommonStringutils {
	/**
	 * Shared by all callers; makeImageFolder advances it and wraps it from 999 back to 0.
	 */
	public static int SUB_FOLDER_COUNT = 0;
	public static final int MAX_SUBFOLDER = 1000;
	public static final String FILE_SPLASH = "/";

	/**
	 * Without a title, the name is the URL's last path segment with quotes removed. With a title,
	 * it is the slug, then "-" and count, then an extension from getExtentionFile. Either way the
	 * result is lowercased.
	 */
	public static String getImageNameFromUrl(String title, String src, int count) {
		String imageName = "";
		if (title == null || title.equals("")) {
			imageName = getFileName(src);
			imageName = imageName.replace("\"", "");
		} else {
			imageName = title;
			imageName = formatSlug(imageName);
			imageName = imageName + "-" + count;
			String extention = getExtentionFile(src);
			imageName = imageName + extention;
		}
		imageName = imageName.toLowerCase();
		return imageName;
	}

	public static String getImageNameFromUrl(String title, String src) {
		String imageName = "";
		if (title == null || title.equals("")) {
			imageName = getFileName(src);
			imageName = imageName.replace("\"", "");
			// Unlike the counted overload, the untitled case here also runs renameFile.
			imageName = renameFile(imageName);
		} else {
			imageName = title;
			imageName = formatSlug(imageName);
			String extention = getExtentionFile(src);
			imageName = imageName + extention;
		}
		imageName = imageName.toLowerCase();
		return imageName;
	}

	public static String getFileNameDownloadFromUrl(String title, String src) {
		String fileName = "";
		if (title == null || title.equals("")) {
			fileName = getFileName(src);
			fileName = fileName.replace("\"", "");
			fileName = renameFile(fileName);
		} else {
			fileName = title;
			fileName = formatSlug(fileName);
			// src must contain a "."; with none, lastIndexOf returns -1 and substring(-1) throws.
			String lastExtention = src.substring(src.lastIndexOf("."))
					.trim();
			String extention = getExtentionFileDownload(src);
			// Comparison is case-insensitive. A mismatch is logged, and the allowed extension is
			// used either way, not the URL's own ending.
			if (!lastExtention.equalsIgnoreCase(extention)) {
				System.out.println("Extention not allow:: " + src);
			}
			fileName = fileName + extention;

		}
		fileName = fileName.toLowerCase();
		return fileName;
	}
	/**
	 * Expects a title: the name is the slug of title plus the guessed image extension, lowercased.
	 */
	public static String getImageNameTeeshope(String title, String src) {
        String imageName = "";
    	String extention = getExtentionFile(src);
    	imageName=  formatSlug(title);
    	imageName = imageName + extention;
    	imageName=imageName.toLowerCase();
	    return imageName;
	}
	public static String getExtentionFile(String relURL) {
		String rs = ".jpg";

		Pattern p = Pattern.compile("jpg|png|gif|bmp", Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(relURL);
		if (m.find()) {
			int index = m.start();
			rs = "." + relURL.substring(index, index + 3);
		}
		return rs;
	}
	/**
	 * Runs the same search over "zip", "zar" and "dsk", with ".zip" as the default.
	 */
	public static String getExtentionFileDownload(String relURL) {
		String rs = ".zip";
		Pattern p = Pattern.compile("zip|zar|dsk", Pattern.CASE_INSENSITIVE
				| Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		Matcher m = p.matcher(relURL);
		if (m.find()) {
			int index = m.start();
			rs = "." + relURL.substring(index, index + 3);		
		}

		return rs;
	}

	public static String formatSlug(String input) {
		String slug = StringUtil.clearHornUnicode(input);
		slug = slug.trim();
		// From the trimmed text "Hello,  World!" the steps give "Hello,-World!", then
		// "Hello--World-", then "Hello-World-", then "Hello-World" and finally "hello-world".
		// After runs are collapsed, each end has at most one dash, so one strip per side is
		// enough.
		slug = slug.replaceAll("\\s+", "-");
		slug = slug.replaceAll("[^a-zA-Z0-9-]", "-");
		slug = slug.replaceAll("-+", "-");
		if (slug.startsWith("-")) {
			slug = slug.substring(1);
		}
		if (slug.endsWith("-")) {
			slug = slug.substring(0, slug.length() - 1);
		}
		slug = slug.toLowerCase();
		return slug;
	}
	public static String renameFile(String name) {
		name = name.trim();
		name = stripAccents(name);
		name = name.replaceAll("'", " ");
		name = name.replaceAll(":", " ");
		name = name.replaceAll("-", " ");
		// Dots become spaces too, so the extension does not survive: "My-File.jpg" is "My File
		// jpg" after these steps.
		name = name.replaceAll("\\.", " ");
		name = name.replaceAll("/.", " ");
		name = name.replaceAll("_", " ");
		name = name.replaceAll("&", " ");

		try {
			name = name.replaceAll("[\\(]+", " ");
			name = name.replaceAll("[\\)]+", " ");
			name = name.replaceAll("[\\?]+", " ");
			name = name.replaceAll("[\\!]+", " ");
			name = name.replaceAll("%20", " ");
			name = name.replaceAll("%", " ");

		} catch (Exception e) {
			e.printStackTrace();
		}
		name = name.trim();
		Pattern p = Pattern.compile("[  ]+");
		Matcher m = p.matcher(name);
		// Each run of the characters in this class becomes a single underscore.
		name = m.replaceAll("_");

		return name;
	}
	public static String stripAccents(String str) {
		// NFD splits an accented letter into its base letter and combining marks, and the next
		// line removes the marks, so "é" becomes "e". "đ" and "Đ" have no such decomposition, so
		// they are mapped by hand.
		str = Normalizer.normalize(str, Normalizer.Form.NFD);
		str = str.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		str = str.replaceAll("đ", "d");
		str = str.replaceAll("Đ", "D");
		return str;
	}
	/**
	 * Returns the text after the last "/"; with no "/", lastIndexOf gives -1 and the whole string
	 * comes back. For the URL in main the result is "sample_vn.png".
	 */
	public static String getFileName(String url) {
		String fileName = "";
		int pos1 = url.lastIndexOf(FILE_SPLASH);
		int pos2 = url.length();
		fileName = url.substring(pos1 + 1, pos2);

		return fileName;
	}

	/**
	 * Picks a random instant between the fixed start timestamp and now, and formats it as
	 * "yyyy/MM/". diff adds 1 so the current millisecond can also be picked.
	 */
	public String getRandFolder() {
		long rangebegin = Timestamp.valueOf("2018-01-01 00:00:00").getTime();
		long rangeend = System.currentTimeMillis();
		long diff = rangeend - rangebegin + 1;
		Timestamp rand = new Timestamp(rangebegin
				+ (long) (Math.random() * diff));
		return new SimpleDateFormat("yyyy/MM/").format(rand);
	}

	/**
	 * BASE_DIR must end with "/" because the year is appended directly, and imageName must not be
	 * empty because of charAt(0). With counter 7 and name "shirt.jpg", the path ends in
	 * ".../0007/s000/" after the year/MM/dd part.
	 */
	public static String makeImageFolder(String BASE_DIR, String imageName) {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, hence the +1.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);

		String header = StringUtils
				.rightPad(String.valueOf(imageName.charAt(0)), 4, "0");
		String subFolder = StringUtils.leftPad(
				String.valueOf(SUB_FOLDER_COUNT), 4, "0");

		StringBuilder currentDir = new StringBuilder();

		currentDir.append(BASE_DIR).append(year).append(FILE_SPLASH)
				.append(month < 10 ? ("0" + month) : month).append(FILE_SPLASH)
				.append(day < 10 ? ("0" + day) : day).append(FILE_SPLASH)
				.append(subFolder).append(FILE_SPLASH).append(header)
				.append(FILE_SPLASH);
		SUB_FOLDER_COUNT++;
		if (SUB_FOLDER_COUNT >= MAX_SUBFOLDER) {
			SUB_FOLDER_COUNT = 0;
		}
		return currentDir.toString();
	}
	/**
	 * Builds the same date path as makeImageFolder, without the counter and letter folders and
	 * without advancing SUB_FOLDER_COUNT.
	 */
	public static String makeTeeshopeImageFolder(String BASE_DIR) {
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		StringBuilder currentDir = new StringBuilder();
		currentDir.append(BASE_DIR).append(year).append(FILE_SPLASH)
				.append(month < 10 ? ("0" + month) : month).append(FILE_SPLASH)
				.append(day < 10 ? ("0" + day) : day).append(FILE_SPLASH);
		return currentDir.toString();
	}
	public static void main(String[] args) {
	    String src = "http://img.shopsample.example/merchant/sample_vn.png" ;
	    System.out.println(getFileName(src));
    }
}
