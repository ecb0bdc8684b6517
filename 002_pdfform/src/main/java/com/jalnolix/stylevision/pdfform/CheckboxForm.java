/*
 * Creates a check box field with its own Off and Yes appearance streams and adds its widget to the
 * page. The constructor presets a 16 by 16 size. InsertIntoPdfPage registers and names the field,
 * then sets the widget's caption, colors, square rectangle, flags and appearance dictionary. When
 * the box was created checked, it checks it before adding the widget to the page's annotations.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;

public class CheckboxForm extends BaseFormEx
{
	/**
	 * Initial state from the constructor; read only at the end of InsertIntoPdfPage.
	 */
	private boolean m_isChecked = false;
	
	public CheckboxForm(boolean bChecked)
	{
		super(FormType.FormType_CheckBox);
		m_width		= 16;
		m_height	= 16;
		
		m_isChecked = bChecked;
	}
	
	@Override
	public void InsertIntoPdfPage(PDPage pdPage, PDAcroForm pdAcroForm, PDFCreator pdfCreator) throws IOException
	{
		// One resource dictionary is shared by both appearance streams, so their /Helv references
		// resolve to Helvetica.
		PDResources pdResource = new PDResources();
		PDFont font = PDType1Font.HELVETICA;
		pdResource.put(COSName.getPDFName("Helv"), font);
		
		// create the check box and add it to PDF form
		PDCheckBox pdCheckBox = new PDCheckBox(pdAcroForm);
		pdAcroForm.getFields().add(pdCheckBox);
		SetAlternativeName(pdCheckBox);
		pdCheckBox.setFieldFlags(0);
		
		pdCheckBox.getCOSObject().setItem(COSName.DA, new COSString("/ZaDb 0 Tf 0 0 0.5 rg"));

		// find the corresponding widget for current check box
		PDAnnotationWidget pdWidget = pdCheckBox.getWidgets().get(0);
		
		pdWidget.setPrinted(true);

		PDAppearanceCharacteristicsDictionary pdAppCharDic = new PDAppearanceCharacteristicsDictionary(new COSDictionary());

		pdAppCharDic.setBorderColour(pdfCreator.GetDefaultCheckButtonBorderColor());

		pdAppCharDic.setBackground(new PDColor(new float[]{1.0f}, PDDeviceGray.INSTANCE));
		pdAppCharDic.setNormalCaption("4");

		float fSize = 0.0f;
		// The widget is square, using the smaller of width and height, with 16 for any value not
		// above 0. Example: width 20, height 0 gives 16; width 10, height 30 gives 10.
		fSize = Math.min((m_width > 0) ? m_width : 16, (m_height > 0) ? m_height : 16);
		PDRectangle pdRect = new PDRectangle(m_left, m_top, fSize, fSize);
		pdWidget.setRectangle(pdRect);
		pdWidget.setAppearanceCharacteristics(pdAppCharDic);
		pdWidget.setPage(pdPage);
		pdWidget.setAnnotationFlags(GetAnnotationFlagsForCheckBox());
		// The box starts in the Off state; check() below changes it when m_isChecked is true.
		pdWidget.setAppearanceState("Off");		
		pdWidget.setHighlightingMode("N");
		
		// The normal and down appearances hold the same two streams, keyed "Off" and "Yes"; "Yes"
		// is the on state that check() and setDefaultValue refer to.
		PDAppearanceDictionary pdApDict = new PDAppearanceDictionary();
		COSDictionary newOBox = new COSDictionary();
		COSDictionary downAP = new COSDictionary();
		COSStream streamOff = new COSStream(), streamOn = new COSStream();
		// Both bounding boxes stay 16 by 16 whatever fSize is.
		streamOff.setItem(COSName.BBOX, new PDRectangle(0, 0, 16, 16));
		streamOff.setItem(COSName.RESOURCES, pdResource);
		streamOn.setItem(COSName.BBOX, new PDRectangle(0, 0, 16, 16));
		streamOn.setItem(COSName.RESOURCES, pdResource);
		OutputStream outputStream = streamOff.createOutputStream();
		outputStream.write("q 0 g /Helv 16 Tf BT (O) Tj ET Q".getBytes());
		outputStream.write("".getBytes());
		outputStream.close();
		outputStream = streamOn.createOutputStream();
		outputStream.write("q 0 g BT /Helv 16 Tf (X) Tj ET Q".getBytes());
		outputStream.write("".getBytes());
		outputStream.close();
		downAP.setItem("Off", streamOff);
		downAP.setItem("Yes", streamOn);
		newOBox.setItem("Off", streamOff);
		newOBox.setItem("Yes", streamOn);
		final PDAppearanceEntry apEntry = new PDAppearanceEntry(newOBox);
		pdApDict.setNormalAppearance(apEntry);
		pdApDict.setDownAppearance(new PDAppearanceEntry(downAP));
		pdWidget.setAppearance(pdApDict);
		pdWidget.setAppearanceCharacteristics(pdAppCharDic);
		
		if (m_isChecked)
		{
			// check() takes the on value from the widget's normal appearance, so it has to run
			// after the appearance dictionary is set.
			pdCheckBox.check();
			// The default value "Yes" is recorded only when the form has an explicit id.
			if (m_id != null && !m_id.isEmpty())
				pdCheckBox.setDefaultValue("Yes");
		}

		pdPage.getAnnotations().add(pdWidget);
	}
}
