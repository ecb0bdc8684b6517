package com.jalnolix.stylevision.pdfform;

/**
 * Form for jumping to the last page of the PDF.
 */
public class LastPageForm extends ActionButtonForm
{
	/**
	 * Initialize a LastPageForm using the specified border style.
	 * @param sBorderStyle border style for button
	 */
	public LastPageForm(String sBorderStyle)
	{
		// Clicking the button runs the named action "LastPage".
		super("LastPage", FormType.FormType_LastPageButton, sBorderStyle);
	}

}
