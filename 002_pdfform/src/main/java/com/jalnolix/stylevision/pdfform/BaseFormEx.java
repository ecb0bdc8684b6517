package com.jalnolix.stylevision.pdfform;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.graphics.color.PDColor;

/**
 * Adds caption text and font settings, which are used to build the DA (default appearance) string.
 */
public class BaseFormEx extends BaseForm
{
	private static int k_default_font_size = 12;
	
	protected String	m_sText = null;
	protected String	m_sFontName = null;
	protected float		m_fFontSize = (float)0.0;
	protected boolean	m_isBold = false;
	protected boolean	m_isItalic = false;

	public BaseFormEx(FormType type)
	{
		super(type);
	}
	
	/**
	 * Repeated calls concatenate, so content delivered in pieces becomes one caption.
	 */
	public void AppendContent(String sText)
	{
		if( m_sText == null )
			m_sText = sText;
		else
			m_sText = m_sText.concat(sText);
	}

	public void SetFontName(String s)
	{
		m_sFontName = s;
	}

	public void SetFontSize(float n)
	{
		// A call with 0 keeps the size unset, so a later call can still set it.
		if( m_fFontSize == (float)0.0 )		// only the first value gets through
			m_fFontSize  = n;
	}

	public void SetBold(boolean b)
	{
		m_isBold	= b;
	}

	public void SetItalic(boolean b)
	{
		m_isItalic	= b;
	}

	/**
	 * Helper-function to retrieve font information for a form field.
	 * Retrieves a string to be used in a DA field.
	 * 
	 * @param pdfCreator
	 * @return the default appearance string
	 * @throws IOException
	 */
	public String GetFontInfo(PDFCreator pdfCreator) throws IOException
	{
		String sFontResName = pdfCreator.AddFontResource(m_sFontName, m_isBold, m_isItalic);
		float  fFontSize	= m_fFontSize;
		
		// A missing font resource falls back to "Helv", and an unset size falls back to 12.
		if( sFontResName == null || sFontResName.length() == 0 )
			sFontResName = "Helv";

		if( fFontSize == (float)0.0 )
			fFontSize = k_default_font_size;
		
		String strFontSize = String.valueOf(fFontSize);
		String strFontColor = "";
		
		// setup the text color. Black is assumed, if no color is set.
		PDColor colColor = GetColor(Utils.BlackColor());
		float[] rgb = colColor.getColorSpace().toRGB(colColor.getComponents());
		
		// For red text this gives "1.0 0.0 0.0 rg", so the whole string reads "/Helv 12.0 Tf 1.0
		// 0.0 0.0 rg".
		strFontColor = Float.toString(rgb[0]) + " " + Float.toString(rgb[1]) + " " + Float.toString(rgb[2]) + " rg";
		
		String strDA = "/" + sFontResName + " " + strFontSize + " Tf " + strFontColor;
		
		return strDA;
	}
	
}
