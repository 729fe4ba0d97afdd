/*
 * Stand-in for com.galaxy.framework.util.StringUtil, which no registry serves.
 */
package com.galaxy.framework.util;

import java.text.Normalizer;

public class StringUtil {

	/**
	 * The text with the Vietnamese letters stripped of their marks, đ/Đ to d/D too.
	 */
	public static String clearHornUnicode(String text) {
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'D');
	}
}
