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

/**
 * Push button whose action sends the form to m_sURL as FDF, as PDF, or as an HTML form request
 * using GET.
 */
public class SubmitForm extends ButtonForm
{
	public enum SubmitType
	{
		Submit_FDF, Submit_PDF, Submit_HTML
	}

	//Bit Position 3 of flag - Submit URL as an HTML Form (rather than an FDF)
	private static int flag_submit_ExportFormat = 0x0004;
	//Bit Position 4 of flag - Use an HTTP GET to submit the Form
	private static int flag_submit_GetMethod = 0x0008;
	// Default - FDF: no format bit is set
	private static int flag_submit_FDF = 0x0000;
	// Submit PDF
	private static int flag_submit_PDF = 0x0100;

	private static String k_default_button_name = "Submit";

	private SubmitType m_submitType;
	private String m_sURL;

	public SubmitForm(String borderStyle)
	{
		super(FormType.FormType_SubmitButton, borderStyle);
		m_submitType = SubmitType.Submit_FDF;
		// Used until SetURL replaces it.
		m_sURL = "http://localhost/mytest/submit.php";
	}

	//IF format has not been specified then it will default to Submit_FDF
	public void SetSubmitType(SubmitType submitType)
	{
		m_submitType = submitType;
	}

	public void SetURL(String sUrl)
	{
		m_sURL = sUrl;
	}

	@Override
	public void InsertIntoPdfPage(PDPage page, PDAcroForm acroForms, PDFCreator creator) throws IOException
	{
		//Set needAppearances in AcroForms true means we don't need to create appearance streams for form,
		//Acrobat/Preview or app that reads document will do it
		acroForms.setNeedAppearances(true);

		PDPushButton pushbutton = new PDPushButton(acroForms);
		acroForms.getFields().add(pushbutton);

		SetAlternativeName(pushbutton);

		// An empty caption is replaced by "Submit" and written back to m_sText, so the button
		// always shows a label.
		if (m_sText == null || m_sText.length() == 0) {
			m_sText = k_default_button_name;
		}

		int flags = 0;
		// Exactly one branch applies. For example, Submit_HTML gives 0x0004 | 0x0008 = 0x000C.
		if (m_submitType == SubmitType.Submit_FDF) {
			flags |= flag_submit_FDF;
		} else if (m_submitType == SubmitType.Submit_PDF) {
			flags |= flag_submit_PDF;
		} else if (m_submitType == SubmitType.Submit_HTML) {
			flags |= flag_submit_ExportFormat | flag_submit_GetMethod;
		}

		COSDictionary pushButtonDict = pushbutton.getCOSObject();
		COSDictionary aDict = new COSDictionary();

		// A new field has no kids, so PDFBox uses the field dictionary as its only widget. The F,
		// A and P entries set here are therefore widget entries.
		pushButtonDict.setInt(COSName.F, GetAnnotationFlagsForNonPrintablePushButton());
		pushButtonDict.setItem(COSName.A, aDict);
		pushButtonDict.setItem(COSName.P, page);

		aDict.setInt(COSName.FLAGS, flags); // field flags
		aDict.setName(COSName.S, "SubmitForm");	// action type
		COSDictionary subDict = new COSDictionary();
		// The action's F entry is a file specification. FS set to URL makes its F string be read
		// as a URL.
		aDict.setItem(COSName.F, subDict);

		subDict.setString(COSName.F, m_sURL);
		subDict.setName("FS", "URL");	// file system type

		pushButtonDict.setItem(COSName.DA, new COSString(GetFontInfo(creator)));	// default appearance

		PDAnnotationWidget widget = pushbutton.getWidgets().get(0);
		widget.setRectangle(new PDRectangle(m_left, m_top, m_width, m_height));

		widget.setBorderStyle(GetBorderStyle());

		PDAppearanceCharacteristicsDictionary appearanceCharacteristics =
			new PDAppearanceCharacteristicsDictionary(new COSDictionary());

		appearanceCharacteristics.setBorderColour(creator.GetDefaultButtonBorderColor());
		appearanceCharacteristics.setBackground(super.GetBackgroundColor(creator.GetDefaultButtonColor()));
		appearanceCharacteristics.setNormalCaption(m_sText);

		widget.setAppearanceCharacteristics(appearanceCharacteristics);

		// The widget appears on the page only once it is in the page's annotation list.
		page.getAnnotations().add(widget);
	}
}
