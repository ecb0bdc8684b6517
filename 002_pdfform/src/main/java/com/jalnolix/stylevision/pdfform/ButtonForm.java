/*
 * Gives buttons a border: GetBorderStyle builds a new border dictionary on each call, using the
 * stored style name, or "B" when it is null or empty, with width 1.
 */
package com.jalnolix.stylevision.pdfform;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

public class ButtonForm extends BaseFormEx
{
	private String m_sBorderStyle = null;
	
	public ButtonForm(FormType type, String sBorderStyle)
	{
		super(type);

		m_sBorderStyle = sBorderStyle;
	}

	protected PDBorderStyleDictionary GetBorderStyle()
	{
		PDBorderStyleDictionary pdBorderStyle = new PDBorderStyleDictionary();
		
		if( m_sBorderStyle == null || m_sBorderStyle.isEmpty() )
			pdBorderStyle.setStyle(COSName.B.getName());
		else
			pdBorderStyle.setStyle(m_sBorderStyle);
		
		pdBorderStyle.setWidth(1.0f);
		// Overwrites the W entry that setWidth stored as a float with the integer 1.
		pdBorderStyle.getCOSObject().setInt("W", 1);
		
		return pdBorderStyle;
	}
}
