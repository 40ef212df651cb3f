public class StringUtils {

	/**
	 * Every occurrence of from in text becomes to; a null to leaves the text as it is.
	 */
	public static String replace(String text, String from, String to) {
		if (to == null) {
			return text;
		}

		StringBuffer result = new StringBuffer();
		int pos = 0;
		int found;
		while ((found = text.indexOf(from, pos)) >= 0) {
			result.append(text.substring(pos, found)).append(to);
			pos = found + from.length();
		}
		return result.append(text.substring(pos)).toString();
	}

}
