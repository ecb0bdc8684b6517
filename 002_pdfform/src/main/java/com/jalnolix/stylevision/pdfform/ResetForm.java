/*
 * Places a non-printing push button that resets the form. It creates the field and gives its
 * dictionary a ResetForm action, a default appearance string and annotation flags. It then sizes
 * and styles the widget and adds it to the page. No appearance stream is built, so the AcroForm is
 * told to let viewers generate appearances.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;

public class ResetForm extends ButtonForm {
    private static String k_default_button_name = "Reset";
    public ResetForm(String sBorderStyle) {
        super(FormType.FormType_ResetButton, sBorderStyle);
    }
    
    @Override
    public void InsertIntoPdfPage(PDPage page, PDAcroForm acroForm, PDFCreator creator) throws IOException {
        acroForm.setNeedAppearances(true);

        // The new field's dictionary also serves as its only widget, so the entries set on padict
        // below land in the same dictionary as the rectangle and caption.
        PDPushButton pushbutton = new PDPushButton(acroForm);
        acroForm.getFields().add(pushbutton);
        
        SetAlternativeName(pushbutton);

        int nFlags = 0;  

        // An empty caption is replaced by "Reset", and that text stays stored in m_sText.
        if(m_sText == null || m_sText.length() == 0)
        {
            m_sText = k_default_button_name;
        }

        COSDictionary padict = pushbutton.getCOSObject();
        
        COSDictionary action = new COSDictionary();

        int nAnnotationFlags = GetAnnotationFlagsForNonPrintablePushButton();

        padict.setInt(COSName.F, nAnnotationFlags);
        
        padict.setItem(COSName.A, action);
        
        padict.setItem(COSName.P, page);
        
        // A flags value of 0 with no Fields entry makes the action reset every field.
        action.setInt(COSName.FLAGS, nFlags);
        
        action.setName(COSName.S, "ResetForm");
        
        String sFontInfo = GetFontInfo(creator);

        padict.setItem(COSName.DA, new COSString(sFontInfo));
        
        // The first widget is the field dictionary itself, because the field was created without
        // kids.
        PDAnnotationWidget widget = pushbutton.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(m_left, m_top, m_width, m_height));
        widget.setBorderStyle(GetBorderStyle());

        PDAppearanceCharacteristicsDictionary appCharDict = new PDAppearanceCharacteristicsDictionary(new COSDictionary());

        appCharDict.setBorderColour(creator.GetDefaultButtonBorderColor());
        appCharDict.setBackground(super.GetBackgroundColor(creator.GetDefaultButtonColor()));
        appCharDict.setNormalCaption(m_sText); 

        widget.setAppearanceCharacteristics(appCharDict);
        
        page.getAnnotations().add(widget);             
    }   
}
