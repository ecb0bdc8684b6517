/*
 * Parses a pdf-form XML document with SAX and turns each pdf-form-element into a form object that
 * is handed to the PDFCreator. startElement dispatches on the element name: a pdf-form-element
 * creates the current form (its class chosen by the type attribute), and the absolute-pos,
 * content, text and font-* elements that follow fill in that form. Text inside a text element is
 * appended to the form's content through characters(). When the pdf-form-element closes,
 * endElement passes the form to InsertFilledForm and clears it. Child elements that arrive while
 * no form is current set nothing on any form.
 */
package com.jalnolix.stylevision.pdfform;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class UserHandler extends DefaultHandler
{
	/**
	 * Element names, compared with qName by exact, case-sensitive String.equals; any other element
	 * is ignored.
	 */
	private static String k_t_node_name_root = "pdf-form";
	private static String k_t_node_name_pdf_form_element = "pdf-form-element";
	private static String k_t_node_name_absolute_pos = "absolute-pos";
	private static String k_t_node_name_content = "content";
	private static String k_t_node_name_text = "text";
	private static String k_t_node_name_font_family = "font-family";
	private static String k_t_node_name_font_size = "font-size";
	private static String k_t_node_name_font_weight = "font-weight";
	private static String k_t_node_name_font_style = "font-style";

	/**
	 * Attribute names; the font attribute names equal the font-* element names, and the font-*
	 * elements other than font-size read their value from val.
	 */
	private static String k_t_attribute_name_version = "version";
	private static String k_t_attribute_name_page_index = "page-index";
	private static String k_t_attribute_name_id = "id";
	private static String k_t_attribute_name_friendly_id = "friendly-id";
	private static String k_t_attribute_name_left = "left";
	private static String k_t_attribute_name_top = "top";
	private static String k_t_attribute_name_width = "width";
	private static String k_t_attribute_name_height = "height";
	private static String k_t_attribute_name_fontname = "font-family";
	private static String k_t_attribute_name_fontsize = "font-size";
	private static String k_t_attribute_name_fontweight = "font-weight";
	private static String k_t_attribute_name_font_style = "font-style";
	private static String k_t_attribute_name_val = "val";
	private static String k_t_attribute_name_type = "type";
	private static String k_t_attribute_name_style = "style";
	private static String k_t_attribute_name_multiline = "multiline";
	private static String k_t_attribute_name_group_name = "group-name";
	private static String k_t_attribute_name_friendly_group_name = "friendly-group-name";
	private static String k_t_attribute_name_submit_url = "submit-url";
	private static String k_t_attribute_name_submit_type = "submit-type";
	private static String k_t_attribute_name_color = "color";
	private static String k_t_attribute_name_background_color = "background-color";
	private static String k_t_attribute_name_checked = "checked";
	private static String k_boolean_yes = "yes";

	/**
	 * Only these two submit-type values are recognised, so the HTML submit type is never chosen
	 * from the XML.
	 */
	private static String k_t_submit_fdf = "fdf";
	private static String k_t_submit_pdf = "pdf";

	/**
	 * Values of the type attribute; text is also what a missing or unrecognised type produces.
	 */
	private static String k_t_form_type_text = "text";
	private static String k_t_form_type_reset = "reset";
	private static String k_t_form_type_clear = "clear";
	private static String k_t_form_type_submit = "submit";
	private static String k_t_form_type_print = "print";
	private static String k_t_form_type_checkbox = "checkbox";
	private static String k_t_form_type_radio = "radio";
	private static String k_t_form_type_next_page = "next-page";
	private static String k_t_form_type_prev_page = "prev-page";
	private static String k_t_form_type_first_page = "first-page";
	private static String k_t_form_type_last_page = "last-page";

	/**
	 * CSS size keywords that ParseFontSizeInPt maps to fixed point sizes.
	 */
	private static String k_t_font_size_x_x_small = "xx-small";
	private static String k_t_font_size_x_small = "x-small";
	private static String k_t_font_size_small = "small";
	private static String k_t_font_size_smaller = "smaller";
	private static String k_t_font_size_medium = "medium";
	private static String k_t_font_size_large = "large";
	private static String k_t_font_size_larger = "larger";
	private static String k_t_font_size_x_large = "x-large";
	private static String k_t_font_size_x_x_large = "xx-large";

	private static String k_t_name_inherit = "inherit";
	private static String k_t_name_normal = "normal";

	private static String k_t_font_weight_lighter = "lighter";
	private static String k_t_font_weight_bold = "bold";
	private static String k_t_font_weight_bolder = "bolder";

	private static String k_t_font_style_italic = "italic";

	/**
	 * Used when a font-size element has no size attribute, giving 7pt.
	 */
	private static String k_default_font_size = k_t_font_size_x_x_small;

	private static String k_t_border_style_solid = "solid";
	private static String k_t_border_style_dashed = "dashed";
	private static String k_t_border_style_beveled = "beveled";
	private static String k_t_border_style_inset = "inset";
	private static String k_t_border_style_underline = "underline";

	/**
	 * Receives the current page number, the id registration and each finished form.
	 */
	private PDFCreator m_pdfCreator = null;
	/**
	 * Set from the root element's version attribute.
	 */
	private int m_nVersion = 0;
	/**
	 * Non-null from the start of a pdf-form-element until its end tag has been handled.
	 */
	BaseForm m_currFilledForm = null;
	/**
	 * True only between the start and end of a text element on a BaseFormEx form; it gates
	 * characters().
	 */
	boolean m_isParsingTextNode = false;

	public UserHandler(PDFCreator creator)
	{
		m_pdfCreator = creator;
	}

	/**
	 * Dispatches on qName alone; uri and localName are not used.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		if (qName.equals(k_t_node_name_root)) {
			StartRootElement(qName, attributes);
		} else if (qName.equals(k_t_node_name_pdf_form_element)) {
			StartPDFFormElement(qName, attributes);
		} else if (qName.equals(k_t_node_name_absolute_pos)) {
			StartPDFFormAbsolutePos(qName, attributes);
		} else if (qName.equals(k_t_node_name_content)) {
			StartPDFFormContent(qName, attributes);
		} else if (qName.equals(k_t_node_name_text)) {
			StartPDFFormText(qName, attributes);
		} else if (qName.equals(k_t_node_name_font_family)) {
			StartFontFamily(qName, attributes);
		} else if (qName.equals(k_t_node_name_font_size)) {
			StartFontSize(qName, attributes);
		} else if (qName.equals(k_t_node_name_font_weight)) {
			StartFontWeight(qName, attributes);
		} else if (qName.equals(k_t_node_name_font_style)) {
			StartFontStyle(qName, attributes);
		}
	}

	/**
	 * The text end tag is checked first; any other end tag inserts the current form only if it
	 * carries the name recorded in StartPDFFormElement.
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (qName.equals(k_t_node_name_text)) {
			EndEditText();
		} else if (m_currFilledForm != null && m_currFilledForm.m_sQName.equals(qName)) {
			// The form is cleared before the result is checked, so after a failed insert no form
			// is current.
			boolean rslt = m_pdfCreator.InsertFilledForm(m_currFilledForm);
			m_currFilledForm = null;

			if (!rslt){
				throw new SAXException("Error during processing '" + qName + "' element!");
			}
        }
	}

	/**
	 * SAX may deliver one text node in several chunks, so each chunk is appended rather than
	 * assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (m_isParsingTextNode && m_currFilledForm != null && m_currFilledForm instanceof BaseFormEx) {
			((BaseFormEx)m_currFilledForm).AppendContent(new String(ch, start, length));
		}
	}

	private void StartRootElement(String qName, Attributes atributes) throws SAXException
	{
		// A missing or non-numeric version attribute makes parseInt throw NumberFormatException.
		m_nVersion = Integer.parseInt(atributes.getValue(k_t_attribute_name_version));
	}

	private void StartPDFFormElement(String qName, Attributes atributes) throws SAXException
	{
		// page-index is one-based in the XML; for example page-index="3" selects page number 2.
		int nPageIndex = Integer.parseInt(atributes.getValue(k_t_attribute_name_page_index));
		m_pdfCreator.SetCurrentPageNumber(nPageIndex - 1);

		String type = atributes.getValue(k_t_attribute_name_type);

		// Computed for every type, but only the button constructors take it.
		String sBorderStyle = ConvertBorderStyleToInternal(atributes.getValue(k_t_attribute_name_style));

		// A missing type gives a single-line TextForm.
		if (type == null) {
			m_currFilledForm = new TextForm();
		} else if (type.equals(k_t_form_type_reset)) {
			m_currFilledForm = new ResetForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_clear)) {
			m_currFilledForm = new ClearForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_submit)) {
			m_currFilledForm = new SubmitForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_print)) {
			m_currFilledForm = new PrintForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_next_page)) {
			m_currFilledForm = new NextPageForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_prev_page)) {
			m_currFilledForm = new PrevPageForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_first_page)) {
			m_currFilledForm = new FirstPageForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_last_page)) {
			m_currFilledForm = new LastPageForm(sBorderStyle);
		} else if (type.equals(k_t_form_type_text)) {
			TextForm textForm = new TextForm();
			m_currFilledForm = textForm;
			boolean bIsMultiline = GetBooleanValueAttribute(atributes, k_t_attribute_name_multiline);

			textForm.SetMultiline(bIsMultiline);
	    } else if (type.equals(k_t_form_type_checkbox)) {
			m_currFilledForm = new CheckboxForm(GetBooleanValueAttribute(atributes, k_t_attribute_name_checked));
		} else if (type.equals(k_t_form_type_radio)) {
			boolean bChecked = GetBooleanValueAttribute(atributes, k_t_attribute_name_checked);
			RadioForm radio = new RadioForm(bChecked);
			m_currFilledForm = radio;
			radio.SetGroupName(atributes.getValue(k_t_attribute_name_group_name));
			radio.SetFriendlyGroupName(atributes.getValue(k_t_attribute_name_friendly_group_name));
		} else {
			m_currFilledForm = new TextForm();
		}

		// Recorded so endElement can recognise this element's end tag.
		m_currFilledForm.m_sQName = qName;
		// A missing id attribute yields null, which is stored and registered as is.
		String sId = atributes.getValue(k_t_attribute_name_id);
		m_currFilledForm.m_id = sId;

		m_pdfCreator.SetUniqueId(sId, m_currFilledForm);
		m_currFilledForm.SetFriendlyName(atributes.getValue(k_t_attribute_name_friendly_id));
	}

	private void StartPDFFormAbsolutePos(String qName, Attributes atributes) throws SAXException
	{
		// All four values are parsed before the null check, so a missing attribute throws even
		// when no form is current.
		float left = Float.parseFloat(atributes.getValue(k_t_attribute_name_left));
		float top = Float.parseFloat(atributes.getValue(k_t_attribute_name_top));
		float width = Float.parseFloat(atributes.getValue(k_t_attribute_name_width));
		float height = Float.parseFloat(atributes.getValue(k_t_attribute_name_height));

		if (m_currFilledForm != null) {
			m_currFilledForm.SetAbsolutePos(left, top, width, height);
		}
	}

	private void StartPDFFormContent(String qName, Attributes atributes) throws SAXException
	{
		// The content element supplies font and colour attributes and, for submit buttons, the
		// target URL and format.
		if (m_currFilledForm != null) {
			if (m_currFilledForm instanceof BaseFormEx) {
				ReadFontAndColorAttributes(atributes, (BaseFormEx)m_currFilledForm);
			}

			if (m_currFilledForm instanceof SubmitForm) {
				SubmitForm submitForm = (SubmitForm)m_currFilledForm;
				String sURL = atributes.getValue(k_t_attribute_name_submit_url);
				// Called whether or not the attribute is present, so a missing submit-url replaces
				// the constructor's URL with null.
				submitForm.SetURL(sURL);
				String submitType = atributes.getValue(k_t_attribute_name_submit_type);
				// any other value keeps the type set by the constructor
				if(submitType != null){
					if (submitType.equals(k_t_submit_fdf)) {
						submitForm.SetSubmitType(SubmitForm.SubmitType.Submit_FDF);
					} else if (submitType.equals(k_t_submit_pdf)) {
						submitForm.SetSubmitType(SubmitForm.SubmitType.Submit_PDF);
					}
				}
			}
		}

	}

	private void StartPDFFormText(String qName, Attributes atributes) throws SAXException
	{
		// A nested text element raises AssertionError, not SAXException.
		if (m_isParsingTextNode) {
			throw new AssertionError("Pdf-Form parser error: text node cannot be inserted into other text node!");
		}

		// For forms that are not BaseFormEx the flag stays false, so their text is dropped.
		if (m_currFilledForm != null && m_currFilledForm instanceof BaseFormEx) {
			if (!m_isParsingTextNode) {
				m_isParsingTextNode = true;
			}

			ReadFontAndColorAttributes(atributes, (BaseFormEx)m_currFilledForm);
		}
	}

	private void StartFontWeight(String qName, Attributes atributes) throws SAXException
	{
		if (m_currFilledForm != null && m_currFilledForm instanceof BaseFormEx) {
			// Example: val="600" sets bold, val="normal" clears it.
			boolean bBold = ParseFontWeightIsBold(atributes.getValue(k_t_attribute_name_val));
			((BaseFormEx)m_currFilledForm).SetBold(bBold);
		}
	}

	private void StartFontStyle(String qName, Attributes atributes) throws SAXException
	{
		if (m_currFilledForm != null && m_currFilledForm instanceof BaseFormEx) {
			boolean bItalic = ParseFontStyleIsItalic(atributes.getValue(k_t_attribute_name_val));
			((BaseFormEx)m_currFilledForm).SetItalic(bItalic);
		}
	}

	private void StartFontFamily(String qName, Attributes atributes) throws SAXException
	{
		if (m_currFilledForm != null && m_currFilledForm instanceof BaseFormEx) {
			// A missing val leaves the current font name unchanged.
			String justFontName = atributes.getValue(k_t_attribute_name_val);	// something like "Arial"
			if (justFontName != null){
				((BaseFormEx)m_currFilledForm).SetFontName(justFontName);
			}
		}
	}

	private void StartFontSize(String qName, Attributes atributes) throws SAXException
	{
		if (m_currFilledForm != null && m_currFilledForm instanceof BaseFormEx) {
			// Reads the font-size attribute, not val; when it is absent the size falls back to
			// xx-small, that is 7pt.
			Float size = ParseFontSizeInPt(atributes.getValue(k_t_attribute_name_fontsize));
			((BaseFormEx)m_currFilledForm).SetFontSize(size);
		}
	}

	private void EndEditText() throws SAXException
	{
		// Only the flag is reset; the current form stays open for further child elements.
		m_isParsingTextNode = false;
	}

	//////////////////////////////////////////////////////////
	// utility methods
	//////////////////////////////////////////////////////////

	private Float ParseFontSizeInPt(String sSize)
	{
		// Keywords map to fixed sizes; any other string is read as a number with a trailing unit
		// removed, and a missing value counts as xx-small.
		if (sSize == null) {
			sSize = k_default_font_size;
		}

		// CSS definition
		if (sSize.equals(k_t_font_size_x_x_small)) {
			return 7.0f;
		} else if (sSize.equals(k_t_font_size_x_small)) {
			return 7.5f;
		} else if (sSize.equals(k_t_font_size_small)) {
			return 10.0f;
		} else if (sSize.equals(k_t_font_size_smaller)) {
			return 10.0f;
		} else if (sSize.equals(k_t_font_size_medium)) {
			return 12.0f;
		} else if (sSize.equals(k_t_font_size_large)) {
			return 13.5f;
		} else if (sSize.equals(k_t_font_size_larger)) {
			return 14.0f;
		} else if (sSize.equals(k_t_font_size_x_large)) {
			return 18.0f;
		} else if (sSize.equals(k_t_font_size_x_x_large)) {
			return 24.0f;
		}

		// contains is tested but the last two characters are cut, e.g. "15pt" becomes "15" and
		// returns 15.0; a string with another unit such as "12px" reaches parseFloat unchanged and
		// throws NumberFormatException.
		if (sSize.contains("pt")) {
			sSize = sSize.substring(0, sSize.length() - 2);
		}

		return Float.parseFloat(sSize);
	}

	private boolean ParseFontWeightIsBold(String sFontWeight)
	{
		// It is recommended that implementations that support OpenType fonts
		// map values 100 through 500 to the 'normal' face and values 600 through 900
		// to the bold face.
		if (sFontWeight == null || sFontWeight.length() == 0) {
			return false;
		}

		if (sFontWeight.equals(k_t_name_normal)
			|| sFontWeight.equals(k_t_name_inherit)
			|| sFontWeight.equals(k_t_font_weight_lighter)) {
			return false;
		}
		if (sFontWeight.equals(k_t_font_weight_bold)
			|| sFontWeight.equals(k_t_font_weight_bolder)) {
			return true;
		}

		// Non-numeric values not matched above throw NumberFormatException.
		int nFontWeight = Integer.parseInt(sFontWeight);
		// Bold when the weight is nearer 700 than 400: 600 gives 200 > 100, bold; 550 gives 150 >
		// 150, false; 500 gives 100 > 200, false.
		return Math.abs(400 - nFontWeight) > Math.abs(700 - nFontWeight);
	}

	private boolean ParseFontStyleIsItalic(String sFontStyle)
	{
		if (sFontStyle == null || sFontStyle.length() == 0) {
			return false;
		}

		// Only the exact value italic counts; oblique or Italic give false.
		if (sFontStyle.equals(k_t_font_style_italic)) {
			return true;
		}

		return false;
	}

	private void ReadFontAndColorAttributes(Attributes atributes, BaseFormEx baseFormEx) throws SAXException
	{
		// Each font attribute is applied only when present, so values from an earlier content or
		// text element survive.
		String justFontName = atributes.getValue(k_t_attribute_name_fontname);	// something like "Arial"
		if (justFontName != null) {
			baseFormEx.SetFontName(justFontName);
		}

		String fontSize = atributes.getValue(k_t_attribute_name_fontsize);	// something like "15pt"
		// An empty font-size is skipped here, whereas StartFontSize falls back to the default
		// size.
		if (fontSize != null && fontSize.length() > 0) {
			Float size = ParseFontSizeInPt(fontSize);
			baseFormEx.SetFontSize(size);
		}

		String fontWeight = atributes.getValue(k_t_attribute_name_fontweight);
		if (fontWeight != null) {
			boolean bBold = ParseFontWeightIsBold(fontWeight);
			baseFormEx.SetBold(bBold);
		}

		String fontStyle = atributes.getValue(k_t_attribute_name_font_style);
		if (fontStyle != null) {
			boolean bItalic = ParseFontStyleIsItalic(fontStyle);
			baseFormEx.SetItalic(bItalic);
		}

		// Both colours are set on every call, even when the attribute is absent, so a later
		// content or text element overwrites the colours of an earlier one.
		baseFormEx.SetColor(Utils.ParseCSSColorToPDColor(atributes.getValue(k_t_attribute_name_color)));

		baseFormEx.SetBackgroundColor(Utils.ParseCSSColorToPDColor(atributes.getValue(k_t_attribute_name_background_color)));
	}

	private String ConvertBorderStyleToInternal(String sBorderStyle)
	{
		// Null, empty and unrecognised styles all give beveled.
		if (sBorderStyle == null || sBorderStyle.isEmpty()) {
			return PDBorderStyleDictionary.STYLE_BEVELED;
		}

		if (sBorderStyle.equals(k_t_border_style_solid)) {
			return PDBorderStyleDictionary.STYLE_SOLID;
		}
		if (sBorderStyle.equals(k_t_border_style_dashed)) {
			return PDBorderStyleDictionary.STYLE_DASHED;
		}
		if (sBorderStyle.equals(k_t_border_style_beveled)) {
			return PDBorderStyleDictionary.STYLE_BEVELED;
		}
		if (sBorderStyle.equals(k_t_border_style_inset)) {
			return PDBorderStyleDictionary.STYLE_INSET;
		}
		if (sBorderStyle.equals(k_t_border_style_underline)) {
			return PDBorderStyleDictionary.STYLE_UNDERLINE;
		}

		return PDBorderStyleDictionary.STYLE_BEVELED;
	}

	private static boolean GetBooleanValueAttribute(Attributes atributes, String sAttributeName)
	{
		String checked = atributes.getValue(sAttributeName);

		// Only the exact string yes is true; true, Yes or a missing attribute give false.
		if (checked != null && checked.equals(k_boolean_yes)) {
			return true;
		}

		return false;
	}
}
