/*
 * Holds what every form element shares: its type, ids, text and fill colors, and position. It also
 * supplies naming helpers and bit-flag sums. Subclasses override InsertIntoPdfPage, which does
 * nothing here. They call SetAlternativeName once their PDField exists. A static counter shared by
 * all instances supplies generated partial names.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

public abstract class BaseForm
{
	/**
	 * Static and never reset, so generated names keep rising across all forms of the class's
	 * lifetime.
	 */
	private static int	m_nCounter = 0;
	
	protected FormType	m_type;
	protected String	m_id = null;
	public String	m_friendly_id = null;
	public String	m_sQName = null;
	protected PDColor	m_color = null;
	protected PDColor	m_bkgndColor = null;

	/**
	 * Position and size in PDF units, all 0 until SetAbsolutePos sets the four together.
	 */
	protected float m_left = 0;
	protected float m_top = 0;
	protected float m_width = 0;
	protected float m_height = 0;

	/** Annotation flags. */
	protected enum AnnotationFlag {
		
		/**
		 * Single-bit values for an annotation /F entry; getAnnotationFlags ORs the chosen ones
		 * into one int.
		 */
		Invisible(1), Hidden(2), Print(4), NoZoom(8), NoRotate(16), NoView(32), ReadOnly(64), Locked(128),
		ToggleNoView(256), LockedContents(512);
		
		private final int flag;
		
		AnnotationFlag(int flag) {
			this.flag = flag;
		}
		
		public int getFlag() {
			return flag;
		}
	}
	
	/* Very naive implementation for static usage */
	public enum ButtonFieldFlag {
		
		/**
		 * Single-bit values for a button field's /Ff entry; the shifts give 16384, 32768, 65536
		 * and 33554432.
		 */
		ReadOnly(1), Required(2), NoExport(4), NoToggleToOff(1<<14), Radio(1<<15), PushButton(1<<16), RadiosInUnison(1<<25);
		
		private final int flag;
		
		ButtonFieldFlag(int flag) {
			this.flag = flag;
		}
		
		public int getFlag() {
			return flag;
		}
	}
	
	
	public BaseForm(FormType type)
	{
		m_type	= type;
	}

	public FormType GetType()
	{
		return m_type;
	}
	
	public String GetTypeName(boolean bCapitalize)
	{
		// The clear and page-navigation types have no case here and reach the final return of "".
		switch(m_type)
		{
			case FormType_Text:				return bCapitalize ? "Edit field" : "edit field";
			case FormType_ResetButton:		return bCapitalize ? "Reset button" : "reset button";
			case FormType_SubmitButton:		return bCapitalize ? "Submit button" : "submit button";
			case FormType_PrintButton:		return bCapitalize ? "Print button" : "print button";
			case FormType_RadioButton:		return bCapitalize ? "Radio button" : "radio button";
			case FormType_CheckBox:			return bCapitalize ? "Check box" : "check box";
		}
		return "";
	}
	
	public String GetPartialName()
	{
		return m_id;
	}
	
	public String GetFriendlyName()
	{
		return m_friendly_id;
	}

	public void SetFriendlyName(String s)
	{
		m_friendly_id = s;
	}

	public void InsertIntoPdfPage(PDPage pdPage, PDAcroForm pdAcroForm, PDFCreator pdfCreator)  throws IOException
	{
	}

	public void SetAbsolutePos(float left, float top, float width, float height)
	{
		m_left 		= left;
		m_top 		= top;
		m_width 	= width;
		m_height 	= height;
	}

	public void SetColor(PDColor color)			{ m_color = color; }
	public void SetBackgroundColor(PDColor color)	{ m_bkgndColor = color; }

	public PDColor GetColor(PDColor defaultColor)
	{
		return (m_color != null) ? m_color : defaultColor; 
	}
	
	public PDColor GetBackgroundColor(PDColor defaultColor)
	{
		return (m_bkgndColor != null) ? m_bkgndColor : defaultColor; 
	}
	
	protected String GetNextFieldID()
	{
		// Pre-increment, so the first call returns "1", the next "2", and so on.
		return String.valueOf(++m_nCounter);
	}
	
	/**
	 * Helper-function which sets the partial name of a field.
	 * In case the field name is missing, the field will receive a generated one.
	 *  
	 * @param pdField the form field
	 * @throws IOException
	 */
	public void SetAlternativeName(PDField pdField) throws IOException
	{
		// The partial name is m_id when it is non-empty, otherwise the next counter value. The
		// alternate name is the friendly id when it is non-empty, otherwise the partial name just
		// set. Example: m_id null, friendly id "Name", counter at 4 gives partial "5" and
		// alternate "Name".
		String sFieldName = GetPartialName();
		
		if( sFieldName == null || sFieldName.length() == 0 ) {
			sFieldName = GetNextFieldID();
			pdField.setPartialName(sFieldName);
		} else
			pdField.setPartialName(sFieldName);
		
		sFieldName = GetFriendlyName();
		
		if ( sFieldName != null && sFieldName.length() > 0 ) {
			pdField.setAlternateFieldName(sFieldName);
		} else {
			// Reads back the partial name set above, which may be the generated one.
			pdField.setAlternateFieldName(pdField.getPartialName());
		}
	}
	
	protected int GetAnnotationFlagsForNonPrintablePushButton()
	{
		// no annotation flags are set
		return 0;
	}

	protected int GetAnnotationFlagsForCheckBox()
	{
		// EnumSet.of(Print) sums to 4; radio buttons get the same value.
		return getAnnotationFlags(EnumSet.of(AnnotationFlag.Print));
	}

	protected int GetAnnotationFlagsForRadioButton()
	{
		return getAnnotationFlags(EnumSet.of(AnnotationFlag.Print));
	}
	
	/* Super naive implementation for static usage */
	protected int getAnnotationFlags(Set<AnnotationFlag> flags) {
		
		// An empty set yields 0; each enum bit is distinct, so OR equals the sum.
		int f = 0;
		
		for(AnnotationFlag af : flags) {
			f |= af.getFlag();
		}
		
		return f;		
	}
	
	/**
	 * Public and static so callers can build /Ff values without an instance; for example {Radio,
	 * NoToggleToOff} gives 49152.
	 */
	public static int getButtonFieldFlags(Set<ButtonFieldFlag> flags) {
		int f = 0;
		
		for(ButtonFieldFlag ff : flags) {
			f |= ff.getFlag();
		}
		
		return f;		
	}

}
