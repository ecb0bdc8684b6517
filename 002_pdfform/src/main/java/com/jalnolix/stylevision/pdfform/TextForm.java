package com.jalnolix.stylevision.pdfform;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;

/**
 * Text field. It is single-line unless SetMultiline(true) is called before insertion.
 */
public class TextForm extends BaseFormEx
{
	private boolean	m_isMultiline;

	public TextForm()
	{
		super(FormType.FormType_Text);

		m_isMultiline = false;
	}

	public void SetMultiline(boolean isMultiline)
	{
		m_isMultiline = isMultiline;
	}

	@Override
	public void InsertIntoPdfPage(PDPage page, PDAcroForm acroForms, PDFCreator creator) throws IOException
	{
		//Set needAppearances in AcroForms true means we don't need to create appearance streams for form,
		//Acrobat/Preview or app that reads document will do it
		acroForms.setNeedAppearances(true);

		// PDRectangle takes the lower-left corner as its first two values, measured from the page
		// bottom.
		PDRectangle rect = new PDRectangle(m_left, m_top, m_width, m_height);

		//Initialize field
		PDTextField textBox = new PDTextField(acroForms);
		textBox.setDefaultAppearance(GetFontInfo(creator));

		//Set multiline
		textBox.setMultiline(m_isMultiline);

		acroForms.getFields().add(textBox);

		//Create and add the widget annotation for the field
		PDAnnotationWidget visibleContentWidget = textBox.getWidgets().get(0);

	    //Define the size, border type etc for text field placing..
		visibleContentWidget.setRectangle(rect);
		// Sets the print flag, so the field also appears on printed output.
		visibleContentWidget.setPrinted(true);

		//Add annotation to the page
		page.getAnnotations().add(visibleContentWidget);

		// Value and default value are set together, so resetting the form restores this text.
		// Empty text leaves the field blank.
		if (m_sText != null && m_sText.length() > 0) {
			textBox.setValue(m_sText);
			textBox.setDefaultValue(m_sText);
        }

		SetAlternativeName(textBox);
	}
}
