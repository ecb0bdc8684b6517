package com.jalnolix.stylevision.pdfform;

public class PrintForm extends ActionButtonForm {
    /**
     * Passes the fixed name "Print" and the print form type, along with the border style.
     */
    public PrintForm(String sBorderStyle) {
        super("Print", FormType.FormType_PrintButton, sBorderStyle);
    }

}
