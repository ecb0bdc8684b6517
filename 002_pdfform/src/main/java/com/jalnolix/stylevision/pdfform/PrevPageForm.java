package com.jalnolix.stylevision.pdfform;

public class PrevPageForm extends ActionButtonForm {
    /**
     * Passes the fixed name "PrevPage" and the previous-page form type, along with the border style.
     */
    public PrevPageForm(String sBorderStyle) {
        super("PrevPage", FormType.FormType_PrevPageButton, sBorderStyle);
    }
    
}
