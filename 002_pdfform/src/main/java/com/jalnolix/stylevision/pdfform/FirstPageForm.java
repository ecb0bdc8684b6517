package com.jalnolix.stylevision.pdfform;

/**
 * Form for jumping to the first page of the PDF.
 */
public class FirstPageForm extends ActionButtonForm
{

	/**
	 * Initialize a FirstPageForm using the specified border style.
	 * @param sBorderStyle border style for button
	 */
	public FirstPageForm(String sBorderStyle)
	{
		// Clicking the button runs the named action "FirstPage".
		super("FirstPage", FormType.FormType_FirstPageButton, sBorderStyle);
	}

}
