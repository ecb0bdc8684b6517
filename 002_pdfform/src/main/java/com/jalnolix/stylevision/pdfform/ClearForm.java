/*
 * Builds a push button that runs the JavaScript returned by the creator's
 * GenerateJavaScriptForEmptyButton. It is labelled "Clear" when no text was appended.
 * InsertIntoPdfPage takes the same steps as ActionButtonForm: add and name the field, then fill
 * the field dictionary with flags, action, page reference and default appearance. It then sizes,
 * borders, colors and captions the first widget and adds it to the page. Only the action
 * dictionary differs.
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

public class ClearForm extends ButtonForm
{
	private static String k_default_button_name = "Clear";
	
	/**
	 * Create a clear form.
	 * 
	 * @param sBorderStyle the border style of the clear form
	 */
	public ClearForm(String sBorderStyle)
	{
		super(FormType.FormType_ClearButton, sBorderStyle);
	}
	
	@Override
	public void InsertIntoPdfPage(PDPage pdPage, PDAcroForm pdAcroForm, PDFCreator pdfCreator) throws IOException
	{
		pdAcroForm.setNeedAppearances(true);
		PDPushButton pdButton = new PDPushButton(pdAcroForm);
		pdAcroForm.getFields().add(pdButton);
		SetAlternativeName(pdButton);

		// Written as the /Flags entry of the action dictionary; it stays 0.
		int flags = 0;
		
		if( m_sText == null || m_sText.length() == 0 )
			m_sText = k_default_button_name;

		COSDictionary	 	fieldDict 		= pdButton.getCOSObject();
		COSDictionary 		javaScriptDict 	= new COSDictionary();
		
		fieldDict.setInt(COSName.F, GetAnnotationFlagsForNonPrintablePushButton());
		fieldDict.setItem(COSName.A, javaScriptDict );
		fieldDict.setItem(COSName.P, pdPage);
		javaScriptDict.setInt(COSName.FLAGS, flags);		
		// The action type is JavaScript, with the script text as the JS entry.
		javaScriptDict.setName(COSName.S, "JavaScript");
		javaScriptDict.setString(COSName.JS, pdfCreator.GenerateJavaScriptForEmptyButton());

		// set default appearance
		fieldDict.setItem(COSName.DA, new COSString(GetFontInfo(pdfCreator)));

		// find the corresponding widget for current push button
		PDAnnotationWidget pdWidget = pdButton.getWidgets().get(0);

		// set widget position
		PDRectangle pdRect = new PDRectangle(m_left, m_top, m_width, m_height);
		// PDRectangle takes the lower-left corner, so m_top is the widget's bottom y.
		pdWidget.setRectangle(pdRect);

		// set border style
		pdWidget.setBorderStyle(GetBorderStyle());

		// set appearance of current push button
		PDAppearanceCharacteristicsDictionary pdAppCharDic = new PDAppearanceCharacteristicsDictionary(new COSDictionary());
		pdAppCharDic.setBorderColour(pdfCreator.GetDefaultButtonBorderColor());
		// Uses the color from SetBackgroundColor if one was set, otherwise the creator's default
		// button color.
		pdAppCharDic.setBackground(super.GetBackgroundColor(pdfCreator.GetDefaultButtonColor()));
		pdAppCharDic.setNormalCaption(m_sText);

		pdWidget.setAppearanceCharacteristics(pdAppCharDic);
		
		pdPage.getAnnotations().add(pdWidget);
	}
}
