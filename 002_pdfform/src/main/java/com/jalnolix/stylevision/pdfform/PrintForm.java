package com.jalnolix.stylevision.pdfform;

public class PrintForm extends ActionButtonForm {
    /**
     * Passes the fixed name "Print" and the print form type, along with text.
     */
    public PrintForm(String text) {
        super("Print", FormType.FormType_PrintButton, text);
    }

}
