/*
 * Kinds of form elements; BaseForm.GetTypeName names six of them and returns "" for the rest.
 */
package com.jalnolix.stylevision.pdfform;

public enum FormType
{
	FormType_Text,
	FormType_ResetButton,
	FormType_ClearButton,
	FormType_SubmitButton,
	FormType_PrintButton,
	FormType_NextPageButton,
	FormType_PrevPageButton,
	FormType_FirstPageButton,
	FormType_LastPageButton,
	FormType_RadioButton,
	FormType_CheckBox
}
