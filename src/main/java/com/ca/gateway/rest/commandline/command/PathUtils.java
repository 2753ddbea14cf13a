/*
 * Converts between slash-separated path strings and arrays of path elements. Parsing treats a
 * backslash as an escape for the next character. The escaped join replaces backslashes and slashes
 * inside elements with escape sequences, while the plain join concatenates elements unchanged.
 */
package com.ca.gateway.rest.commandline.command;

import java.util.ArrayList;
import java.util.List;

public class PathUtils {
	/**
	 * Walks the path one char at a time. A slash ends the current element, and a backslash copies
	 * the following char literally. For example, "a//b\/c/" gives ["a", "b/c"]. Empty elements
	 * from leading, repeated or trailing slashes are dropped, and an empty path gives an empty
	 * array.
	 */
	public static String[] getPathElements(String path) {
		List<String>elements = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		for(int i = 0;i < path.length();i++){
			char c = path.charAt(i);
			if(c == '/'){
				if(sb.length() > 0)
					elements.add(sb.toString());
				// Starts a fresh buffer even when the previous element was empty and therefore
				// skipped.
				sb = new StringBuffer();
			}else if(c == '\\'){
				i++;
				if(i < path.length()){
					sb.append(path.charAt(i));
				}else{
					// A backslash as the very last char has nothing to escape and is rejected.
					throw new IllegalArgumentException(escapeSequences[0] + path);
				}
			}else{
				sb.append(c);
			}
		}
		// Flushes the final element, which has no closing slash after it.
		if(sb.length() > 0)
			elements.add(sb.toString());
		return elements.toArray(new String[elements.size()]);
	}
	/**
	 * Prefixes every element with "/" and substitutes escape strings for backslash and slash
	 * inside elements. An empty array returns "".
	 */
	public static String getEscapedPathString(String [] pathElements){
		StringBuffer sb = new StringBuffer();
		StringBuffer element = new StringBuffer();
		for(String pathElement : pathElements){
			for(int i = 0;i < pathElement.length();i++){
				char c = pathElement.charAt(i);
				if(c == '\\'){
					element.append(escapeSequences[1]);
				}else if(c == '/'){
					element.append(escapeSequences[2]);
				}else{
					element.append(c);
				}
			}
			sb.append("/");
			sb.append(element.toString());
			// A new buffer per element keeps one element's chars from leaking into the next.
			element = new StringBuffer();
		}
		return sb.toString();
	}
	/**
	 * Joins without escaping. ["a", "b/c"] becomes "/a/b/c", which getPathElements then splits
	 * into three elements.
	 */
	public static String getPathString(String[] path){
		StringBuffer sb = new StringBuffer();
		for(String s : path){
			sb.append("/");
			sb.append(s);
		}
		return sb.toString();
	}

	private static char[] toScrambledChars(String s){
		char[] chars = s.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 0xa;
		}
		return chars;
	}

	// Restores a string literal masked with a rotating XOR key
	private static String decodeString(char[] chars){
		for(int i = 0;i < chars.length;i++){
			int key;
			switch(i % 5){
				case 0: key = 17; break;
				case 1: key = 121; break;
				case 2: key = 120; break;
				case 3: key = 33; break;
				default: key = 10; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Positions are fixed: 0 is the error prefix for a dangling backslash, and 1 and 2 are the
	 * replacements used by getEscapedPathString.
	 */
	private static final String[] escapeSequences = {
		decodeString(toScrambledChars("E\021\035\001zp\015\020\001o\177\035\013\001}x\015\020\001k\177Y\035Rip\011\035\001iy\030\012@ie\034\012\033*")),
		decodeString(toScrambledChars("M%")),
		decodeString(toScrambledChars("MV"))
	};

}
