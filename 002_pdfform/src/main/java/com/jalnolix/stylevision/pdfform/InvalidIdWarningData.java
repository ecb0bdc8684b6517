/*
 * Holds a form type name, an id and a page index as plain public fields.
 */
package com.jalnolix.stylevision.pdfform;

public class InvalidIdWarningData
{
	public String m_sPDFFormTypeName = null;
	public String m_sId;
	public int m_nPageIndex;
	
	public InvalidIdWarningData(String sPDFFormTypeName, String sId, int nPageIndex)
	{
		m_sPDFFormTypeName = sPDFFormTypeName;
		m_sId = sId;
		m_nPageIndex = nPageIndex;
	}
}
