package com.bradavan.commons;

import java.util.Iterator;
import java.util.Set;

/**
 * Joins strings with a delimiter by putting the delimiter before every value and then cutting off
 * the first one; the array form can drop null values.
 */
public class StringJoiner
{
	public enum StringJoinOption
	{
		Default,
		IgnoreNullValues
	}
	public static String join(String delimiter, String[] strings)
	{
		return StringJoiner.join(delimiter, strings, StringJoinOption.Default);
	}
	public static String join(String delimiter, String[] strings, StringJoinOption options)
	{
		if (strings.length == 0) return "";
		StringBuilder builder = new StringBuilder();
		for (String value : strings)
		{
			// In Default mode a null is appended as the text "null", so ",", {"a", null, "b"}
			// gives "a,null,b", while IgnoreNullValues gives "a,b".
			if (!(options == StringJoinOption.IgnoreNullValues && value == null)) builder.append(delimiter + value);
		}
		// If every value was skipped the builder is empty, and so is the result.
		return builder.length() == 0 ? "" : builder.toString().substring(delimiter.length());
	}
	/**
	 * The order of the joined values is the set's iteration order, and null elements appear as
	 * "null".
	 */
	public static String join(String delimiter, Set<String> strings)
	{
		if (strings.size() == 0) return "";
		StringBuilder builder = new StringBuilder();
		Iterator<String> iterator = strings.iterator();
		while (iterator.hasNext())
		{
			builder.append(delimiter + iterator.next());
		}
		return builder.toString().substring(delimiter.length());
	}
}
