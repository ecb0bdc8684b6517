/*
 * A radio-button form element that adds one widget to a group field shared by all radios with the
 * same group name on the same page. InsertIntoPdfPage gets that field from the PDFCreator and
 * appends this radio's id as an export value. It then builds a square widget with off and on
 * appearance streams and attaches the widget to both the field and the page. The id doubles as the
 * button's value and on-state name. SetGroupName must be called before insertion, or nothing is
 * added.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;

public class RadioForm extends BaseFormEx {
    private String m_sGroupName = null;
    private boolean m_isSelected = false;

    /**
     * Default size is 16 by 16; isSelected decides the initial appearance state.
     */
    public RadioForm(boolean isSelected) {
        super(FormType.FormType_RadioButton);
        m_width = 16;
        m_height = 16;
        m_isSelected = isSelected;
    }

    public void SetGroupName(String sGroupName)
    {
        m_sGroupName = sGroupName;
    }


    /**
     * Stores the group's alternate name in m_friendly_id, which SetFriendlyName leaves untouched.
     */
    public void SetFriendlyGroupName(String friendly_id)
    {
        m_friendly_id = friendly_id;
    }

    public boolean IsSelected()
    {
        return m_isSelected;
    }

    /**
     * The id is the export value and on-state appearance name, and RadioButtonDesc reads it when
     * this radio is selected.
     */
    public String GetValue()
    {
        return m_id;
    }

    @Override
    public String GetPartialName() {
        return m_sGroupName;
    }

    @Override
    public String GetFriendlyName() {
        return m_friendly_id;
    }

    /**
     * A no-op, so a per-button friendly name cannot replace the group's.
     */
    @Override
    public void SetFriendlyName(String friendly_name) {
    }    

    @Override
    public void InsertIntoPdfPage(PDPage page, PDAcroForm acroForm, PDFCreator creator) throws IOException
    {
        if (m_sGroupName == null) {
            return;
        }
        PDResources res = new PDResources();
        
        res.put(COSName.getPDFName("Helv"), PDType1Font.HELVETICA);

        PDRadioButton rb_field = creator.GetRadioButtonForGroup(GetRadioGroupId(creator), this);
        List<String> exportVals = rb_field.getExportValues();
        List<PDAnnotationWidget> widgetList = rb_field.getWidgets();

        // When the field has no export values yet, both lists start empty, so widgets the field
        // reported before are not carried over.
        if(exportVals == null || exportVals.size() == 0)
        {
            exportVals = new ArrayList<String>();
            widgetList = new ArrayList<PDAnnotationWidget>();
        }

        // Export values build up one per radio, for example ["a"] becomes ["a","b"] for the second
        // radio in a group.
        exportVals.add(m_id);
        rb_field.setExportValues(exportVals);

        // Appearance
        PDAppearanceCharacteristicsDictionary appCharDict = new PDAppearanceCharacteristicsDictionary(new COSDictionary());

        appCharDict.setBorderColour(creator.GetDefaultCheckButtonBorderColor());
        appCharDict.setBackground(new PDColor(new float[]{1}, PDDeviceGray.INSTANCE));
        appCharDict.setNormalCaption("4"); 
        
        // Non-positive sizes fall back to 16, then the smaller side is used for both to keep the
        // button square; for example, 20 by 12 becomes 12 by 12.
        float rb_width = m_width > 0 ? m_width : 16;
        float rb_height = m_height > 0 ? m_height : 16;

        rb_width = Math.min(rb_width, rb_height);
        rb_height = rb_width;

        PDAnnotationWidget radiobuttonWidget = new PDAnnotationWidget();
        // m_left and m_top are used as the rectangle's lower-left corner.
        radiobuttonWidget.setRectangle(new PDRectangle(m_left, m_top, rb_width, rb_height));
        radiobuttonWidget.setAppearanceCharacteristics(appCharDict);
        radiobuttonWidget.setPage(page);
        // Setting Parent makes the widget a kid of the shared group field.
        radiobuttonWidget.getCOSObject().setItem(COSName.PARENT, rb_field);
        radiobuttonWidget.setAnnotationFlags(GetAnnotationFlagsForRadioButton());
        
        // The on-state name must match the appearance key m_id set below, or a selected radio
        // would have no matching appearance.
        radiobuttonWidget.setAppearanceState(m_isSelected ? m_id : "Off");
        radiobuttonWidget.setHighlightingMode("N");    

        PDAppearanceDictionary appDict = new PDAppearanceDictionary();

        COSDictionary  appChild = new COSDictionary();

        COSStream apStream      = new COSStream();
        COSStream apStreamSelected = new COSStream();    

        // Both streams use a fixed 16 by 16 bounding box regardless of the widget size.
        apStream.setItem(COSName.BBOX, new PDRectangle(0, 0, 16, 16));
        apStream.setItem(COSName.RESOURCES, res);

        apStreamSelected.setItem(COSName.BBOX, new PDRectangle(0, 0, 16, 16));
        apStreamSelected.setItem(COSName.RESOURCES, res);

        OutputStream stream = apStream.createOutputStream();

        stream.write("q 0 g /Helv 16 Tf BT (O) Tj ET Q".getBytes());

        String sHighlight = "";
        stream.write(sHighlight.getBytes());
        stream.close();

        stream = apStreamSelected.createOutputStream();
        stream.write("q 0 g BT /Helv 16 Tf (X) Tj ET Q".getBytes());

        stream.write(sHighlight.getBytes());

        stream.close();       

        // "Off" and m_id are the two normal appearance states a viewer switches between.
        appChild.setItem("Off", apStream);
        appChild.setItem(m_id,  apStreamSelected);
       appDict.setNormalAppearance(new PDAppearanceEntry(appChild));

        radiobuttonWidget.setAppearance(appDict);

        widgetList.add(radiobuttonWidget);

        List<PDAnnotation> pAnnotations = page.getAnnotations();
        pAnnotations.add(radiobuttonWidget);

        // setWidgets runs whenever the list held here is not the one the field now returns, which
        // includes the fresh list built above.
        if(rb_field.getWidgets() != widgetList)
        {
            rb_field.setWidgets(widgetList);
        }

        // A non-empty group alternate name becomes the field's TU, which PDFDataExtractor prefers
        // as the element name on export.
        if(m_friendly_id != null && ! m_friendly_id.isEmpty())
        {
            rb_field.setAlternateFieldName(m_friendly_id);
        }
    }

    private String GetRadioGroupId(PDFCreator creator)
    {
        // Appends the page index so the same group name on different pages yields separate fields;
        // for example, "color" on page index 3 gives "color3".
        String sgroup_id = m_sGroupName + Integer.toString(creator.GetPageIndex());
        return sgroup_id;
    }      
}
