/*
 * Builds a push button whose click runs a PDF named action, and adds it to the AcroForm and to the
 * page. InsertIntoPdfPage first registers and names the field. It then fills the field dictionary
 * with annotation flags, a Named action dictionary, the page reference and a default-appearance
 * string. Last, it sizes the first widget, gives it a border, colors and caption, and appends it
 * to the page's annotations. When AppendContent left no text, the caption falls back to "Print".
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;

public class ActionButtonForm extends ButtonForm
{
	/**
	 * Written unchecked as the /N entry of the action dictionary, for example "FirstPage" when a
	 * subclass passes it.
	 */
	private String m_sNamedAction;
	private static String k_default_button_name = "Print"; 
	
	public ActionButtonForm(String sNamedAction, FormType type, String sBorderStyle)
	{
		super(type, sBorderStyle);
		
		m_sNamedAction = sNamedAction;
	}

	@Override
	public void InsertIntoPdfPage(PDPage pdPage, PDAcroForm pdAcroForm, PDFCreator pdfCreator) throws IOException
	{
		// No appearance stream is written for this button, so viewers are asked to draw it from
		// the field's settings.
		pdAcroForm.setNeedAppearances(true);
		PDPushButton pdButton = new PDPushButton(pdAcroForm);
		pdAcroForm.getFields().add(pdButton);
		SetAlternativeName(pdButton);

		// m_sText itself is replaced, so any later read of the text also sees "Print".
		if( m_sText == null || m_sText.length() == 0 )
			m_sText = k_default_button_name;

		COSDictionary	 	fieldDict 		= pdButton.getCOSObject();
		COSDictionary 		javaScriptDict 	= new COSDictionary();
		
		// The base class returns 0 here, so the Print flag is not among the annotation flags.
		fieldDict.setInt(COSName.F, GetAnnotationFlagsForNonPrintablePushButton());
		fieldDict.setItem(COSName.A, javaScriptDict);
		fieldDict.setItem(COSName.P, pdPage);
		javaScriptDict.setName(COSName.S, "Named");
		javaScriptDict.setName(COSName.N, m_sNamedAction);
		
		// set default appearance
		fieldDict.setItem(COSName.DA, new COSString(GetFontInfo(pdfCreator)));

		// find the corresponding widget for current push button
		PDAnnotationWidget pdWidget = pdButton.getWidgets().get(0);

		// set widget position
		PDRectangle pdRect = new PDRectangle(m_left, m_top, m_width, m_height);
		// PDRectangle takes the lower-left corner, so m_top serves as the bottom y of the widget.
		pdWidget.setRectangle(pdRect);

		// set border style
		pdWidget.setBorderStyle(GetBorderStyle());

		// set appearance of current push button
		PDAppearanceCharacteristicsDictionary pdAppCharDic = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
		pdAppCharDic.setBorderColour(pdfCreator.GetDefaultButtonBorderColor());
		// A color set through SetBackgroundColor wins; otherwise the creator's default button
		// color is used.
		pdAppCharDic.setBackground(super.GetBackgroundColor(pdfCreator.GetDefaultButtonColor()));
		pdAppCharDic.setNormalCaption(m_sText);

		pdWidget.setAppearanceCharacteristics(pdAppCharDic);
		
		pdPage.getAnnotations().add(pdWidget);
	}

}
