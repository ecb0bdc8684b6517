/*
 * Static helpers for PDF output: a random file name builder, and conversion of CSS color text into
 * PDFBox RGB colors whose components lie in 0..1 for in-range input. ParseCSSColorToPDColor is the
 * entry point. It sends '#' strings and named keywords through ConvertHexColorToPDColor and parses
 * rgb/rgba itself. It routes hsl/hsla through HSLtoRGB, and hwb through HWBtoHSL and then
 * HSLtoRGB. The keyword table is a static map shared by all callers and filled on the first
 * keyword lookup. Color text it cannot parse gives null rather than an exception.
 */
package com.jalnolix.stylevision.pdfform;

import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.UUID;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public class Utils {
	/**
	 * Keyword to "#RRGGBB" table, null until the first keyword lookup in ParseCSSColorToPDColor
	 * fills it through InitCSSColorMap, then reused by every later call.
	 */
	private static HashMap<String, String> m_mapCSSColors = null;

	/**
	 * Builds "<random UUID>.<trimmed extension>" and, when a prefix is given, joins the prefix in
	 * front as a path element with the platform separator, so ("out", " pdf ") gives
	 * out/<uuid>.pdf on Unix. strExtension must not be null because trim() is called on it; a null
	 * prefix returns the bare name.
	 */
	public static String GetUniqueFileName(String strPrefix, String strExtension) {
		String strUUID = MessageFormat.format("{0}.{1}", UUID.randomUUID(), strExtension.trim());

		if (strPrefix == null) {
			return strUUID;
		}
		else {
			return Paths.get(strPrefix, strUUID).toString();
		}
	}

	public static PDColor BlackColor() {
		return new PDColor(new float[] { 0, 0, 0 }, PDDeviceRGB.INSTANCE);
	}

	/**
	 * Reads only the six hex digits after '#', so "#FF0000AA" yields red and the trailing pair is
	 * ignored. Example: "#FF8000" gives 255/255 = 1.0, 128/255 ≈ 0.502 and 0/255 = 0. Returns null
	 * for a null or empty string, a missing '#', fewer than six digits, or non-hex digits.
	 */
	public static PDColor ConvertHexColorToPDColor(String strHexColor) {
		if (strHexColor == null || strHexColor.isEmpty()) {
			return null;
		}

		// Requiring at least seven characters keeps the three two-character substrings below
		// within the string.
		if (strHexColor.startsWith("#") == false || strHexColor.length() < 7) {
			return null;
		}

		int nOffset = 1;
		String strR = strHexColor.substring(nOffset, nOffset + 2);
		if (strR == null || strR.isEmpty()) {
			return null;
		}

		nOffset += 2;
		String strG = strHexColor.substring(nOffset, nOffset + 2);
		if (strG == null || strG.isEmpty()) {
			return null;
		}

		nOffset += 2;
		String strB = strHexColor.substring(nOffset, nOffset + 2);
		if (strB == null || strB.isEmpty()) {
			return null;
		}

		// A pair containing a non-hex character such as "G1" makes parseInt throw, and the catch
		// turns that into null.
		try {
			float fR = Integer.parseInt(strR, 16) / 255.0f;
			float fG = Integer.parseInt(strG, 16) / 255.0f;
			float fB = Integer.parseInt(strB, 16) / 255.0f;

			return new PDColor(new float[] { fR, fG, fB }, PDDeviceRGB.INSTANCE);
		}
		catch (NumberFormatException n) {
			return null;
		}
	}

	/**
	 * Tries the forms in order: '#' hex, then the rgba, rgb, hsl, hsla and hwb functions, then
	 * named keywords. A functional form with the wrong argument count is not rejected at once but
	 * falls through to the keyword lookup, where it matches no entry and yields null. Alpha
	 * arguments are accepted but dropped, so any result is a three-component RGB color.
	 */
	public static PDColor ParseCSSColorToPDColor(String strCSSColor) {
		if (strCSSColor == null || strCSSColor.isEmpty()) {
			return null;
		}

		// Hex digits of either case work because Integer.parseInt with radix 16 accepts both.
		if (strCSSColor.charAt(0) == '#') {
			// Hex color #RRGGBB
			return ConvertHexColorToPDColor(strCSSColor);
		}

		// Lowercasing makes function names and keywords case-insensitive, so "RGB(0,0,255)" and
		// "Navy" both match.
		String strLiteral = strCSSColor.toLowerCase();
		String strRGB = null;
		String strDetail = null;

		if (strLiteral.startsWith("rgba(") && strLiteral.endsWith(")")) {
			// RGBA color rgba(R,G,B,A)
			strRGB = strLiteral.substring(5, strLiteral.length() - 1);
			if (strRGB == null || strRGB.isEmpty()) {
				return null;
			}

			// Arguments are split only on commas; Float.parseFloat ignores surrounding spaces, so
			// "rgba(255, 0, 0, 0.5)" parses, while space-separated syntax gives one element and
			// falls through to the keyword lookup.
			String[] strRGBA = strRGB.split(",");
			if (strRGBA.length == 4) {
				try {
					// Each channel is scaled from 0..255 to 0..1, so "rgba(255,128,0,1)" gives
					// 1.0, about 0.502 and 0.0. A percentage such as "50%" is not stripped here,
					// so parseFloat throws and the result is null.
					float fR = Float.parseFloat(strRGBA[0]) / 255.0f;
					float fG = Float.parseFloat(strRGBA[1]) / 255.0f;
					float fB = Float.parseFloat(strRGBA[2]) / 255.0f;

					// Alpha is ignored

					return new PDColor(new float[] { fR, fG, fB }, PDDeviceRGB.INSTANCE);
				}
				catch (NumberFormatException n) {
					return null;
				}
			}
		}
		else if (strLiteral.startsWith("rgb(") && strLiteral.endsWith(")")) {
			// RGB color rgb(R,G,B)
			strRGB = strLiteral.substring(4, strLiteral.length() - 1);
			if (strRGB == null || strRGB.isEmpty()) {
				return null;
			}

			String[] strRGBs = strRGB.split(",");
			// Exactly three parts are required; "rgb(1,2,3,4)" skips this block and ends in the
			// keyword lookup.
			if (strRGBs.length == 3) {
				try {
					float fR = Float.parseFloat(strRGBs[0]) / 255.0f;
					float fG = Float.parseFloat(strRGBs[1]) / 255.0f;
					float fB = Float.parseFloat(strRGBs[2]) / 255.0f;

					return new PDColor(new float[] { fR, fG, fB }, PDDeviceRGB.INSTANCE);
				}
				catch (NumberFormatException n) {
					return null;
				}
			}
		}
		else if (strLiteral.startsWith("hsl(") && strLiteral.endsWith(")")) {
			// HSL color hsl(H,S%,L%)
			strDetail = strLiteral.substring(4, strLiteral.length() - 1);
			if (strDetail == null || strDetail.isEmpty()) {
				return null;
			}

			String[] strHSLs = strDetail.split(",");
			if (strHSLs.length == 3) {
				try {
					float fH = Float.parseFloat(strHSLs[0]);
					// Removing every '%' lets saturation and lightness be written as "50%" or
					// "50", both giving 0.5.
					float fS = Float.parseFloat(strHSLs[1].replaceAll("%", "")) / 100.0f;
					float fL = Float.parseFloat(strHSLs[2].replaceAll("%", "")) / 100.0f;

					// Example: hsl(120,100%,50%) gives H=120, S=1 and L=0.5, which HSLtoRGB turns
					// into pure green (0,1,0).
					float[] fRGB = HSLtoRGB(fH, fS, fL);
					return new PDColor(fRGB, PDDeviceRGB.INSTANCE);
				}
				catch (NumberFormatException n) {
					return null;
				}
			}
		}
		else if (strLiteral.startsWith("hsla(") && strLiteral.endsWith(")")) {
			// HSLA color hsla(H,S%,L%,A)
			strDetail = strLiteral.substring(5, strLiteral.length() - 1);
			if (strDetail == null || strDetail.isEmpty()) {
				return null;
			}

			String[] strHSLAs = strDetail.split(",");
			if (strHSLAs.length == 4) {
				try {
					// The hue is parsed as a bare number, so a unit suffix such as "120deg" makes
					// parseFloat throw and the result null.
					float fH = Float.parseFloat(strHSLAs[0]);
					float fS = Float.parseFloat(strHSLAs[1].replaceAll("%", "")) / 100.0f;
					float fL = Float.parseFloat(strHSLAs[2].replaceAll("%", "")) / 100.0f;
					// Alpha is ignored

					float[] fRGB = HSLtoRGB(fH, fS, fL);
					return new PDColor(fRGB, PDDeviceRGB.INSTANCE);
				}
				catch (NumberFormatException n) {
					return null;
				}
			}
		}
		else if (strLiteral.startsWith("hwb(") && strLiteral.endsWith(")")) {
			// HWB color hwb(H,W%,B%)
			strDetail = strLiteral.substring(4, strLiteral.length() - 1);
			if (strDetail == null || strDetail.isEmpty()) {
				return null;
			}

			String[] strHWBs = strDetail.split(",");
			if (strHWBs.length == 3) {
				try {
					float fH = Float.parseFloat(strHWBs[0]);
					float fW = Float.parseFloat(strHWBs[1].replaceAll("%", "")) / 100.0f;
					float fB = Float.parseFloat(strHWBs[2].replaceAll("%", "")) / 100.0f;

					// HWB goes to RGB in two steps, through HSL: hwb(0,0%,0%) becomes
					// hsl(0,1,0.5), which is pure red.
					float[] fHSL = HWBtoHSL(fH, fW, fB);
					float[] fRGB = HSLtoRGB(fHSL[0], fHSL[1], fHSL[2]);
					return new PDColor(fRGB, PDDeviceRGB.INSTANCE);
				}
				catch (NumberFormatException n) {
					return null;
				}
			}
		}

		// The keyword table is built only when a keyword lookup is first needed.
		if (m_mapCSSColors == null) {
			InitCSSColorMap();
		}
		// HashMap.get returns null for an unknown word, and ConvertHexColorToPDColor returns null
		// for null, so unrecognized input ends here as null.
		return ConvertHexColorToPDColor(m_mapCSSColors.get(strLiteral));
	}

	/**
	 * The early return makes repeated calls leave the existing table untouched.
	 */
	private static void InitCSSColorMap()
	{
		if (m_mapCSSColors != null) {
			return;
		}

		// CSS color keywords
		m_mapCSSColors = new HashMap();
		// Keys are lowercase to match the lowercased lookup text, and every value is in the
		// "#RRGGBB" form that ConvertHexColorToPDColor accepts; alternate spellings such as gray
		// and grey map to the same value.
		m_mapCSSColors.put("aliceblue", "#F0F8FF");
		m_mapCSSColors.put("antiquewhite", "#FAEBD7");
		m_mapCSSColors.put("aqua", "#00FFFF");
		m_mapCSSColors.put("aquamarine", "#7FFFD4");
		m_mapCSSColors.put("azure", "#F0FFFF");
		m_mapCSSColors.put("beige", "#F5F5DC");
		m_mapCSSColors.put("bisque", "#FFE4C4");
		m_mapCSSColors.put("black", "#000000");
		m_mapCSSColors.put("blanchedalmond", "#FFEBCD");
		m_mapCSSColors.put("blue", "#0000FF");
		m_mapCSSColors.put("blueviolet", "#8A2BE2");
		m_mapCSSColors.put("brown", "#A52A2A");
		m_mapCSSColors.put("burlywood", "#DEB887");
		m_mapCSSColors.put("cadetblue", "#5F9EA0");
		m_mapCSSColors.put("chartreuse", "#7FFF00");
		m_mapCSSColors.put("chocolate", "#D2691E");
		m_mapCSSColors.put("coral", "#FF7F50");
		m_mapCSSColors.put("cornflowerblue", "#6495ED");
		m_mapCSSColors.put("cornsilk", "#FFF8DC");
		m_mapCSSColors.put("crimson", "#DC143C");
		m_mapCSSColors.put("cyan", "#00FFFF");
		m_mapCSSColors.put("darkblue", "#00008B");
		m_mapCSSColors.put("darkcyan", "#008B8B");
		m_mapCSSColors.put("darkgoldenrod", "#B8860B");
		m_mapCSSColors.put("darkgray", "#A9A9A9");
		m_mapCSSColors.put("darkgrey", "#A9A9A9");
		m_mapCSSColors.put("darkgreen", "#006400");
		m_mapCSSColors.put("darkkhaki", "#BDB76B");
		m_mapCSSColors.put("darkmagenta", "#8B008B");
		m_mapCSSColors.put("darkolivegreen", "#556B2F");
		m_mapCSSColors.put("darkorange", "#FF8C00");
		m_mapCSSColors.put("darkorchid", "#9932CC");
		m_mapCSSColors.put("darkred", "#8B0000");
		m_mapCSSColors.put("darksalmon", "#E9967A");
		m_mapCSSColors.put("darkseagreen", "#8FBC8F");
		m_mapCSSColors.put("darkslateblue", "#483D8B");
		m_mapCSSColors.put("darkslategray", "#2F4F4F");
		m_mapCSSColors.put("darkslategrey", "#2F4F4F");
		m_mapCSSColors.put("darkturquoise", "#00CED1");
		m_mapCSSColors.put("darkviolet", "#9400D3");
		m_mapCSSColors.put("deeppink", "#FF1493");
		m_mapCSSColors.put("deepskyblue", "#00BFFF");
		m_mapCSSColors.put("dimgray", "#696969");
		m_mapCSSColors.put("dimgrey", "#696969");
		m_mapCSSColors.put("dodgerblue", "#1E90FF");
		m_mapCSSColors.put("firebrick", "#B22222");
		m_mapCSSColors.put("floralwhite", "#FFFAF0");
		m_mapCSSColors.put("forestgreen", "#228B22");
		m_mapCSSColors.put("fuchsia", "#FF00FF");
		m_mapCSSColors.put("gainsboro", "#DCDCDC");
		m_mapCSSColors.put("ghostwhite", "#F8F8FF");
		m_mapCSSColors.put("gold", "#FFD700");
		m_mapCSSColors.put("goldenrod", "#DAA520");
		m_mapCSSColors.put("gray", "#808080");
		m_mapCSSColors.put("grey", "#808080");
		m_mapCSSColors.put("green", "#008000");
		m_mapCSSColors.put("greenyellow", "#ADFF2F");
		m_mapCSSColors.put("honeydew", "#F0FFF0");
		m_mapCSSColors.put("hotpink", "#FF69B4");
		m_mapCSSColors.put("indianred", "#CD5C5C");
		m_mapCSSColors.put("indigo", "#4B0082");
		m_mapCSSColors.put("ivory", "#FFFFF0");
		m_mapCSSColors.put("khaki", "#F0E68C");
		m_mapCSSColors.put("lavender", "#E6E6FA");
		m_mapCSSColors.put("lavenderblush", "#FFF0F5");
		m_mapCSSColors.put("lawngreen", "#7CFC00");
		m_mapCSSColors.put("lemonchiffon", "#FFFACD");
		m_mapCSSColors.put("lightblue", "#ADD8E6");
		m_mapCSSColors.put("lightcoral", "#F08080");
		m_mapCSSColors.put("lightcyan", "#E0FFFF");
		m_mapCSSColors.put("lightgoldenrodyellow", "#FAFAD2");
		m_mapCSSColors.put("lightgray", "#D3D3D3");
		m_mapCSSColors.put("lightgrey", "#D3D3D3");
		m_mapCSSColors.put("lightgreen", "#90EE90");
		m_mapCSSColors.put("lightpink", "#FFB6C1");
		m_mapCSSColors.put("lightsalmon", "#FFA07A");
		m_mapCSSColors.put("lightseagreen", "#20B2AA");
		m_mapCSSColors.put("lightskyblue", "#87CEFA");
		m_mapCSSColors.put("lightslategray", "#778899");
		m_mapCSSColors.put("lightslategrey", "#778899");
		m_mapCSSColors.put("lightsteelblue", "#B0C4DE");
		m_mapCSSColors.put("lightyellow", "#FFFFE0");
		m_mapCSSColors.put("lime", "#00FF00");
		m_mapCSSColors.put("limegreen", "#32CD32");
		m_mapCSSColors.put("linen", "#FAF0E6");
		m_mapCSSColors.put("magenta", "#FF00FF");
		m_mapCSSColors.put("maroon", "#800000");
		m_mapCSSColors.put("mediumaquamarine", "#66CDAA");
		m_mapCSSColors.put("mediumblue", "#0000CD");
		m_mapCSSColors.put("mediumorchid", "#BA55D3");
		m_mapCSSColors.put("mediumpurple", "#9370DB");
		m_mapCSSColors.put("mediumseagreen", "#3CB371");
		m_mapCSSColors.put("mediumslateblue", "#7B68EE");
		m_mapCSSColors.put("mediumspringgreen", "#00FA9A");
		m_mapCSSColors.put("mediumturquoise", "#48D1CC");
		m_mapCSSColors.put("mediumvioletred", "#C71585");
		m_mapCSSColors.put("midnightblue", "#191970");
		m_mapCSSColors.put("mintcream", "#F5FFFA");
		m_mapCSSColors.put("mistyrose", "#FFE4E1");
		m_mapCSSColors.put("moccasin", "#FFE4B5");
		m_mapCSSColors.put("navajowhite", "#FFDEAD");
		m_mapCSSColors.put("navy", "#000080");
		m_mapCSSColors.put("oldlace", "#FDF5E6");
		m_mapCSSColors.put("olive", "#808000");
		m_mapCSSColors.put("olivedrab", "#6B8E23");
		m_mapCSSColors.put("orange", "#FFA500");
		m_mapCSSColors.put("orangered", "#FF4500");
		m_mapCSSColors.put("orchid", "#DA70D6");
		m_mapCSSColors.put("palegoldenrod", "#EEE8AA");
		m_mapCSSColors.put("palegreen", "#98FB98");
		m_mapCSSColors.put("paleturquoise", "#AFEEEE");
		m_mapCSSColors.put("palevioletred", "#DB7093");
		m_mapCSSColors.put("papayawhip", "#FFEFD5");
		m_mapCSSColors.put("peachpuff", "#FFDAB9");
		m_mapCSSColors.put("peru", "#CD853F");
		m_mapCSSColors.put("pink", "#FFC0CB");
		m_mapCSSColors.put("plum", "#DDA0DD");
		m_mapCSSColors.put("powderblue", "#B0E0E6");
		m_mapCSSColors.put("purple", "#800080");
		m_mapCSSColors.put("rebeccapurple", "#663399");
		m_mapCSSColors.put("red", "#FF0000");
		m_mapCSSColors.put("rosybrown", "#BC8F8F");
		m_mapCSSColors.put("royalblue", "#4169E1");
		m_mapCSSColors.put("saddlebrown", "#8B4513");
		m_mapCSSColors.put("salmon", "#FA8072");
		m_mapCSSColors.put("sandybrown", "#F4A460");
		m_mapCSSColors.put("seagreen", "#2E8B57");
		m_mapCSSColors.put("seashell", "#FFF5EE");
		m_mapCSSColors.put("sienna", "#A0522D");
		m_mapCSSColors.put("silver", "#C0C0C0");
		m_mapCSSColors.put("skyblue", "#87CEEB");
		m_mapCSSColors.put("slateblue", "#6A5ACD");
		m_mapCSSColors.put("slategray", "#708090");
		m_mapCSSColors.put("slategrey", "#708090");
		m_mapCSSColors.put("snow", "#FFFAFA");
		m_mapCSSColors.put("springgreen", "#00FF7F");
		m_mapCSSColors.put("steelblue", "#4682B4");
		m_mapCSSColors.put("tan", "#D2B48C");
		m_mapCSSColors.put("teal", "#008080");
		m_mapCSSColors.put("thistle", "#D8BFD8");
		m_mapCSSColors.put("tomato", "#FF6347");
		m_mapCSSColors.put("turquoise", "#40E0D0");
		m_mapCSSColors.put("violet", "#EE82EE");
		m_mapCSSColors.put("wheat", "#F5DEB3");
		m_mapCSSColors.put("white", "#FFFFFF");
		m_mapCSSColors.put("whitesmoke", "#F5F5F5");
		m_mapCSSColors.put("yellow", "#FFFF00");
		m_mapCSSColors.put("yellowgreen", "#9ACD32");
	}

	private static float[] HWBtoHSL(float fH, float fW, float fB) {
		// value V = 1 - B and lightness L = (V + W) / 2; the HSL saturation follows from both
		float fV = 1.0f - fB, fL = (fV + fW) / 2.0f;
		// When L is 0 or 1, min(L, 1 - L) is zero, so saturation is set to 0 instead of dividing;
		// otherwise S = (V - L) / min(L, 1 - L). Example: W = 0.2 and B = 0.2 give V = 0.8, L =
		// 0.5 and S = 0.3 / 0.5 = 0.6.
		float[] fHSL = new float[] { fH, (fL <= 0.0f || fL >= 1.0f) ? 0.0f : (fV - fL) / Math.min(fL, 1.0f - fL), fL };
		return fHSL;
	}

	private static float[] HSLtoRGB(float fH, float fS, float fL) {
		// Chroma C is the span between the largest and smallest channel; it is greatest at L = 0.5
		// and falls to zero at L = 0 or 1.
		float fC = (1.0f - Math.abs(2.0f * fL - 1.0f)) * fS;
		// The two modulo steps map any hue, negative ones included, into 0..360 before it is
		// divided into six 60-degree sectors; -60 becomes 300 and so sector 5.
		float fH1 = ((fH % 360.0f + 360.0f) % 360.0f) / 60.0f;
		// X is the middle channel value, which rises and falls linearly across each sector.
		float fX = fC * (1 - Math.abs(fH1 % 2 - 1));

		float fR = 0.0f;
		float fG = 0.0f;
		float fB = 0.0f;

		// Each sector gives C to the largest channel and X to the middle one; for H1 = 2 (hue
		// 120), G = C and B = X.
		if (0.0f <= fH1 && fH1 < 1.0f) {
			fR = fC;
			fG = fX;
		}
		else if (1.0f <= fH1 && fH1 < 2.0f) {
			fR = fX;
			fG = fC;
		}
		else if (2.0f <= fH1 && fH1 < 3.0f) {
			fG = fC;
			fB = fX;
		}
		else if (3.0f <= fH1 && fH1 < 4.0f) {
			fG = fX;
			fB = fC;
		}
		else if (4.0f <= fH1 && fH1 < 5.0f) {
			fR = fX;
			fB = fC;
		}
		else if (5.0f <= fH1 && fH1 < 6.0f) {
			fR = fC;
			fB = fX;
		}

		// Adding m = L - C/2 to every channel lifts the result to the requested lightness; for
		// hsl(120,100%,50%), C = 1, m = 0 and the result is (0,1,0).
		float fM = fL - fC / 2.0f;
		return new float[] { fR + fM, fG + fM, fB + fM};
	}
}
