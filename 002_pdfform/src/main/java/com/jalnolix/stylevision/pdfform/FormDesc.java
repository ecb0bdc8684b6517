/*
 * Pairs a form element with the index of its page.
 */
package com.jalnolix.stylevision.pdfform;

public class FormDesc
{
	int 	m_nPageIndex = 0;
	BaseForm m_form;
		
	public FormDesc(int nPage, BaseForm form)
	{
		m_nPageIndex 	= nPage;
		m_form 			= form;
	}
}
