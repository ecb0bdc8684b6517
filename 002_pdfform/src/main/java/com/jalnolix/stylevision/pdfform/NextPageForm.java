package com.jalnolix.stylevision.pdfform;

/**
 * Form for jumping to the next page of the PDF.
 */
public class NextPageForm extends ActionButtonForm
{
	/**
	 * Initialize a NextPageForm using the specified border style.
	 * @param sBorderStyle border style for button
	 */
	public NextPageForm(String sBorderStyle)
	{
		// Clicking the button runs the named action "NextPage".
		super("NextPage", FormType.FormType_NextPageButton, sBorderStyle);
	}
}
