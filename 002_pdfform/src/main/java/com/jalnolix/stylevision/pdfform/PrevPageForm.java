package com.jalnolix.stylevision.pdfform;

public class PrevPageForm extends ActionButtonForm {
    /**
     * Passes the fixed name "PrevPage" and the previous-page form type, along with text.
     */
    public PrevPageForm(String text) {
        super("PrevPage", FormType.FormType_PrevPageButton, text);
    }
    
}
