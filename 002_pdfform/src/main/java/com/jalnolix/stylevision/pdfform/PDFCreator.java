/*
 * Loads a PDF, attaches a new AcroForm to it and builds form fields into its pages, then saves the
 * result under a new name. CreatePDFWithAcroForms sets the order: it loads the document and
 * installs the AcroForm, passes this object to an XMLParser, runs PostProcessing, saves, and then
 * rewrites the saved file to remove Opt arrays from radio groups. The steps share mutable state:
 * the current page, the AcroForm, a map of radio groups, the ids of added fields and the queued
 * clear buttons. SetCurrentPageNumber must select a page before InsertFilledForm can place
 * anything. Clear buttons are held back until all other fields are known, so that their reset
 * script names all of them.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.xml.sax.SAXException;

/**
 * Holds the state of a single conversion; most collections are created lazily on first use, so
 * they stay null until something is added.
 */
public class PDFCreator
{
    public static final int m_k_checkbox_width = 16;
    public static final int m_k_checkbox_height = 16;
    
    /**
     * "Off" is the appearance state name the PDF standard reserves for an unselected button; "Yes"
     * serves here as the selected state name.
     */
    public static final String m_k_radio_value_unselected = "Off";
    public static final String m_k_radio_value_selected_yes = "Yes";
    
    /**
     * RGB components in the 0 to 1 range that PDDeviceRGB expects, combined by
     * GetDefaultCheckButtonBorderColor.
     */
    static final float k_def_border_color_red   = 0.627451f;
    static final float k_def_border_color_green = 0.7529412f;
    static final float k_def_border_color_blue  = 1.000000f;
    
    /**
     * Family that AddFontResource substitutes when it is given a null or empty family name.
     */
    private static String k_default_font_family_name = "Helvetica";

    // @description Reference to the original PDF file.
    private PDDocument m_inPdfDoc = null;

    
    // @description Holds instance of the current PDPage object.
    private PDPage m_curPage = null;
    
    
    /**
     * Created by InsertAcroForm and set on the document catalog; it stays null until
     * CreatePDFWithAcroForms has loaded a document, and the font helpers read its default
     * resources without a null check.
     */
    private PDAcroForm m_acroForm = null;
    
    
    // @description Holds current 0-based page index. For example, if current page index is 0,
    // the current page is the first page of the document.
    private int m_nCurrPageNumber = -1;
    
    
    // @description Maps a radio button group name to its RadioButtonDesc instance.
    // @note See GetRadioButtonForGroup.
    private HashMap <String, RadioButtonDesc> m_mapRadioButton = null;
    
    
    // @description Set of ids. Use for verifying the uniqueness of the ids.
    private SortedSet <String> m_setIds = null;

    // @description Holds the forms (FormDesc) whose insertion is delayed until PostProcessing.
    private List <FormDesc> m_listDelayedForms = null;
    
    
    /**
     * Partial names of the text, radio button and check box fields, in insertion order, collected
     * by AddFieldDesc; entries are not deduplicated, and each one becomes one reset call in the
     * clear-button script.
     */
    private List <String> m_listIdOfAddedFields = null;
    
    
    /**
     * Cached clear-button script, built on the first call to GenerateJavaScriptForEmptyButton; ids
     * added after that call do not appear in it.
     */
    private String m_sJS_EmptyAction = null;
    
    
    /**
     * Duplicate-id warnings appended by AddWarning; the list stays null until the first duplicate
     * is found.
     */
    private List <InvalidIdWarningData> m_sWarnings = null;
    
    
    /**
     * Calling with the index already current does nothing. A new index loads that PDPage from the
     * document and drops the id set, so id uniqueness is checked only within one page; the
     * document must already be loaded.
     */
    public void SetCurrentPageNumber(int pageIndex)
    {
        if (m_nCurrPageNumber != pageIndex)
        {
            m_nCurrPageNumber = pageIndex;
            m_curPage = m_inPdfDoc.getPage(m_nCurrPageNumber);
            
            m_setIds = null;
        }
    }
    
    public PDDocument GetDocument()
    {
        return m_inPdfDoc;
    }
    
    
    public int GetPageIndex()
    {
        return m_nCurrPageNumber;
    }
    
    
    /**
     * Builds a new PDColor on every call from the three default border components.
     */
    public PDColor GetDefaultCheckButtonBorderColor()
    {
        return new PDColor(new float [] { k_def_border_color_red, k_def_border_color_green, k_def_border_color_blue }, PDDeviceRGB.INSTANCE);
    }
    
    
    /**
     * Null or empty ids are ignored. A repeated id on the current page records a warning carrying
     * the 1-based page number, so a duplicate found at page index 2 is reported as page 3; form is
     * only dereferenced in that duplicate case.
     */
    public void SetUniqueId(final String id, final BaseForm form)
    {
        if (id != null && id.length() > 0)
        {
            if (m_setIds == null)
            {
                m_setIds = new TreeSet <String> ();
            }
            
            if (m_setIds.add(id) == false)
            {
                AddWarning(form.GetTypeName(false), id, m_nCurrPageNumber + 1);
            }
        }
    }
    
    /**
     * False both when the list was never created and when it is empty.
     */
    public boolean HasWarnings()
    {
        return m_sWarnings != null && m_sWarnings.size() > 0;
    }
    
    
    /**
     * Returns null, not an empty list, when no duplicate id was found.
     */
    public List <InvalidIdWarningData> GetWarnings()
    {
        return m_sWarnings;
    }
    

    /**
     * Shared static colors: a black border and the given light RGB fill; every caller receives the
     * same instance.
     */
    private static final PDColor m_buttonBorderColor = new PDColor(new float[]{0f, 0f, 0f}, PDDeviceRGB.INSTANCE);
    private static final PDColor m_buttonColor = new PDColor(new float[]{0.83f, 0.81f, 0.78f}, PDDeviceRGB.INSTANCE); 
    public PDColor GetDefaultButtonBorderColor()
    {
        return m_buttonBorderColor;
    }
    
    public PDColor GetDefaultButtonColor()
    {
        return m_buttonColor;
    }

    
    
    
    //================================================================//
    
    public boolean InsertFilledForm(BaseForm form)
    {
        // Returns false without doing anything when form is null or no page has been selected yet.
        // It returns true both for a form inserted now and for a clear button queued for later.
        if (form != null && m_curPage != null)
        {
            boolean flag = true;
            
            try
            {
                // AddFieldDesc records the field id and returns false for clear buttons, which
                // PostProcessing inserts later.
                boolean bInsertNow = AddFieldDesc(form);
            
                if (bInsertNow)
                {
                    form.InsertIntoPdfPage(m_curPage, m_acroForm, this);
                }
            }
            catch (IOException ex)
            {
                // An IOException during insertion is printed and reported only through the false
                // result; fields already added to the page are not removed.
                ex.printStackTrace();
                flag = false;
            }
        
            return flag;
        }
        
        return false;
    }

    
    //================================================================//

    public void CreatePDFWithAcroForms(String sPdfFileName, String sXmlFileName, String sOutputPdfFileName)
        throws IOException, ParserConfigurationException, SAXException
    {
        // The steps must run in this order: the AcroForm has to exist before parsing adds fields,
        // and post-processing needs every parsed field.
        try
        {
            // Load the original PDF File.
            m_inPdfDoc = PDDocument.load(new File(sPdfFileName));
            
            // Prepare AcroForm for inserting fields into PDF pages.
            InsertAcroForm();
            
            // Parse XML data and insert fields into PDF pages.
            XMLParser xmlParser = new XMLParser(this);
            
            xmlParser.DoParsing(sXmlFileName);
            
            // Runs after parsing, so every radio group is finalized once with all its buttons, and
            // the queued clear buttons see the complete id list.
            PostProcessing();
            
            // Save to the output file, then fix the radio button groups in it.
            m_inPdfDoc.save(sOutputPdfFileName);
            // Reopens the file just saved; its boolean result is ignored, and it prints its own
            // errors instead of throwing them.
            FixForRadioButtonSelection(sOutputPdfFileName);
        }
        finally
        {
            // Closes the loaded document even when parsing or saving throws.
            if (m_inPdfDoc != null)
            {
                m_inPdfDoc.close();
            }
        }
    }

    
    //================================================================//

    public PDRadioButton GetRadioButtonForGroup(String sGroupName, RadioForm radioForm) throws IOException
    {
        // Looks up a radio group by name. The first request for a group creates its PDRadioButton
        // and stores it in the map. Each later request returns the same field and passes the new
        // radioForm to SetRadioButtonState, so all buttons of a group share one field.
        PDRadioButton rb_field = null;
        
        
        // On the first call the map is only created, so the lookup is skipped and the group is
        // always new.
        if (m_mapRadioButton == null)
        {
            m_mapRadioButton = new HashMap <String, RadioButtonDesc> ();
        }
        else
        {
            RadioButtonDesc radioButtonDesc = m_mapRadioButton.get(sGroupName);
            
            if (radioButtonDesc != null)
            {
                rb_field = radioButtonDesc.GetRadioButton();
                radioButtonDesc.SetRadioButtonState(radioForm);
           }
        }
        
        if (rb_field == null)
        {
            rb_field = new PDRadioButton(m_acroForm);
            m_mapRadioButton.put(sGroupName, new RadioButtonDesc(rb_field, radioForm));
            
            // Sets the Radio flag and the NoToggleToOff flag so the field behaves as a radio group
            // whose selection cannot be cleared by clicking it again.
            EnumSet <BaseForm.ButtonFieldFlag> flags = EnumSet.of(
                    BaseForm.ButtonFieldFlag.NoToggleToOff,
                    BaseForm.ButtonFieldFlag.Radio);
            rb_field.setFieldFlags(BaseForm.getButtonFieldFlags(flags));
            
            // The alternative name comes only from the first form of the group; later forms of the
            // same group do not change it.
            radioForm.SetAlternativeName(rb_field);
        }
        
        return rb_field;
    }
    
    
    //================================================================//

    public String GenerateJavaScriptForEmptyButton()
    {
        // The script is a helper function that walks the kids of a field and clears text values,
        // unchecks check boxes and empties radio values. One call to the helper is added for each
        // recorded id.
        if (m_sJS_EmptyAction == null)
        {
            m_sJS_EmptyAction =
                "function jalnolixResetField(f,groupName) {" +
                "\tif (f != null) { " +
                "\t\tvar a = f.getArray();" +
                "\t\tif(a != null) {" +
                "\t\t\tfor(j=0; j<a.length; j++) {" +
                "\t\t\t\tvar ff = a[j];" +
                "\t\t\t\tif(ff.type=='text') {" +
                "\t\t\t\t\tff.value='';" +
                "\t\t\t\t}" +
                "\t\t\t\telse if(ff.type=='checkbox') {" +
                "\t\t\t\t\tff.checkThisBox(0,false);" +
                "\t\t\t\t}" +
                "\t\t\t\telse if(ff.type=='radiobutton') {" +
                "\t\t\t\t\tff.value='';" +
                "\t\t\t\t}" +
                "\t\t\t} " +
                "\t\t}" +
                "\t}" +
                "}";

            
            // With ids "a" and "b" the appended text is
            // jalnolixResetField(this.getField('a'),'a');jalnolixResetField(this.getField('b'),'b');
            // and with no recorded ids only the function definition remains.
            if (m_listIdOfAddedFields != null)
            {
                String str = "";
                
                for (int i = 0; i < m_listIdOfAddedFields.size(); i++)
                {
                    String id = m_listIdOfAddedFields.get(i);
                    
                    str += "jalnolixResetField(this.getField('" + id + "'),'" + id + "');";
                }
                
                m_sJS_EmptyAction += str;
            }
        }
        
        
        return m_sJS_EmptyAction;
    }
    
    
    //================================================================//
    // Helper Functions
    //================================================================//
    
    
    // @description Prepare AcroForm for inserting fields into PDF pages.
    private void InsertAcroForm()
    {
        // Registers Helvetica under the name "Helv" so the default appearance string can refer to
        // it. Under the PDF standard, a size of 0 in "0 Tf" means auto size and "0 g" sets black
        // fill.
        PDType1Font font = PDType1Font.HELVETICA;
        
        PDResources resources = new PDResources();
        resources.put(COSName.getPDFName("Helv"), font);
        
        m_acroForm = new PDAcroForm(m_inPdfDoc);
        // Replaces any AcroForm the loaded document already had in its catalog with this new,
        // empty one.
        m_inPdfDoc.getDocumentCatalog().setAcroForm(m_acroForm);
        m_acroForm.setDefaultResources(resources);
        m_acroForm.setDefaultAppearance("/Helv 0 Tf 0 g");
        
        // Asks viewers to generate field appearances themselves instead of relying on stored
        // appearance streams.
        m_acroForm.setNeedAppearances(true);
    }
    
    
    /**
     * Returns the resource name to use in a default appearance. Empty or null family names and
     * unknown families fall back to Helvetica. bBold selects the bold variant and bItalic the
     * italic or oblique one, and both together select bold italic. Each name is registered only
     * once, so repeated calls reuse the resource.
     */
    public String AddFontResource(String sFontFamilyName, boolean bBold, boolean bItalic) throws IOException
    {
        PDResources resources = m_acroForm.getDefaultResources();
        
        String sName;

        if (sFontFamilyName == null || sFontFamilyName.length() == 0)
        {
            sFontFamilyName = k_default_font_family_name;
        }
        
        // Family names are matched exactly and case-sensitively, so "arial" or "Courier new" fall
        // through to the Helvetica branch at the end.
        if (sFontFamilyName.equals("Courier New") || sFontFamilyName.equals("Courier"))
        {
            sName = AddFontCourier(bBold, bItalic);
        }
        else if (
                sFontFamilyName.equals("Helvetica")
            ||  sFontFamilyName.equals("Arial")
            ||  sFontFamilyName.equals("Arial New")
            )
        {
            sName = AddFontHelvetica(bBold, bItalic);
        }
        else if (sFontFamilyName.equals("Times")
            || sFontFamilyName.equals("Times New Roman")
            )
        {
            sName = AddFontTimes(bBold, bItalic);
        }
        else if (sFontFamilyName.equals("Symbol"))
        {
            // Symbol and ZapfDingbats have no styled variants here, so bBold and bItalic are
            // ignored for them.
            sName = "Symbol";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(COSName.getPDFName(sName), PDType1Font.SYMBOL);
            }
        }
        else if (sFontFamilyName.equals("ZapfDingbats"))
        {
            sName = "ZapfDingbats";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(COSName.getPDFName(sName), PDType1Font.ZAPF_DINGBATS);
            }
        }
        else
        {
            sName = AddFontHelvetica(bBold, bItalic);
        }
        
        return sName;
    }
    
    
    /**
     * Maps the two style flags to one of four resource names backed by the standard Courier fonts.
     * Bold with italic takes precedence, and each name is put into the default resources only if
     * it is not already there.
     */
    private String AddFontCourier(boolean bBold, boolean bItalic) throws IOException
    {
        String sName;
        PDResources resources = m_acroForm.getDefaultResources();
        
        if (bBold && bItalic)
        {
            sName = "CourierBoldItalic";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                        COSName.getPDFName(sName), 
                        PDType1Font.COURIER_BOLD_OBLIQUE);
            }
        }
        else if (bBold)
        {
            sName = "CourierBold";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                        COSName.getPDFName(sName), 
                        PDType1Font.COURIER_BOLD);
            }
        }
        else if (bItalic)
        {
            sName = "CourierItalic";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                    COSName.getPDFName(sName), 
                    PDType1Font.COURIER_OBLIQUE);
            }
        }
        else
        {
            sName = "Courier";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                    COSName.getPDFName(sName), 
                    PDType1Font.COURIER);
            }
        }
        
        return sName;
    }
    

    /**
     * Same scheme for Helvetica; the plain name "Helv" is the one InsertAcroForm registers, so the
     * plain case normally finds it present and adds nothing.
     */
    private String AddFontHelvetica(boolean bBold, boolean bItalic) throws IOException
    {
        String sName;
        PDResources resources = m_acroForm.getDefaultResources();
        
        if (bBold && bItalic)
        {
            sName = "HelvBoldItalic";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                    COSName.getPDFName(sName), 
                    PDType1Font.HELVETICA_BOLD_OBLIQUE);
            }
        }
        else if (bBold)
        {
            sName = "HelvBold";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                    COSName.getPDFName(sName), 
                    PDType1Font.HELVETICA_BOLD);
            }
        }
        else if (bItalic)
        {
            sName = "HelvItalic";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                    COSName.getPDFName(sName), 
                    PDType1Font.HELVETICA_OBLIQUE);
            }
        }
        else
        {
            sName = "Helv";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                    COSName.getPDFName(sName), 
                    PDType1Font.HELVETICA);
            }
        }
        
        return sName;
    }

    
    /**
     * Same scheme for the Times family, using the plain, bold, italic and bold-italic standard
     * Times fonts.
     */
    private String AddFontTimes(boolean bBold, boolean bItalic) throws IOException
    {
        String sName;
        PDResources resources = m_acroForm.getDefaultResources();
        
        if (bBold && bItalic)
        {
            sName = "TimesBoldItalic";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                        COSName.getPDFName(sName), 
                        PDType1Font.TIMES_BOLD_ITALIC);
            }
        }
        else if (bBold)
        {
            sName = "TimesBold";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                        COSName.getPDFName(sName), 
                        PDType1Font.TIMES_BOLD);
            }
        }
        else if (bItalic)
        {
            sName = "TimesItalic";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                        COSName.getPDFName(sName), 
                        PDType1Font.TIMES_ITALIC);
            }
        }
        else
        {
            sName = "Times";
            
            if (resources.getFont(COSName.getPDFName(sName)) == null)
            {
                resources.put(
                        COSName.getPDFName(sName), 
                        PDType1Font.TIMES_ROMAN);
            }
        }
        
        return sName;
    }
    
    
    /**
     * The page value is stored as passed, which SetUniqueId gives as a 1-based page number.
     */
    private void AddWarning(String type, String sGUID, int pageIndex)
    {
        if (m_sWarnings == null)
        {
            m_sWarnings = new ArrayList <InvalidIdWarningData> ();
        }
        
        m_sWarnings.add(new InvalidIdWarningData(type, sGUID, pageIndex));
    }
    
    
    /**
     * Returns false only for clear buttons, which are queued with the current page index for
     * PostProcessing. Text, radio button and check box fields have their partial name recorded for
     * the clear-button script. Every other type is inserted immediately without being recorded.
     */
    private boolean AddFieldDesc(BaseForm form)
    {
        FormType formType = form.GetType();
        
        if (formType == FormType.FormType_ClearButton)
        {
            // @note: Clear buttons are inserted in PostProcessing, once all field ids are known.
            if (m_listDelayedForms == null)
            {
                m_listDelayedForms = new ArrayList <FormDesc> ();
            }
            
            FormDesc desc = new FormDesc(m_nCurrPageNumber, form);            
            m_listDelayedForms.add(desc);
            
            return false;
        }
        
        if (
            formType == FormType.FormType_Text
            ||  formType == FormType.FormType_RadioButton
            ||  formType == FormType.FormType_CheckBox
            )
        {
            if (m_listIdOfAddedFields == null)
            {
                m_listIdOfAddedFields = new ArrayList <String> ();
            }
            
            m_listIdOfAddedFields.add(form.GetPartialName());
        }

        return true;
    }
    
    
    /**
     * Finalizes each radio group once, in HashMap order, which is unspecified, and then inserts
     * the queued clear buttons on the pages where they were parsed.
     */
    private void PostProcessing() throws IOException
    {
        if (m_acroForm != null && m_mapRadioButton != null && !m_mapRadioButton.isEmpty())
        {
            Set <Map.Entry <String, RadioButtonDesc>> set = m_mapRadioButton.entrySet();
            Iterator <Map.Entry <String, RadioButtonDesc>> i = set.iterator();
            
            while(i.hasNext())
            {
                Map.Entry <String, RadioButtonDesc> e = i.next();
                RadioButtonDesc radioButtonDesc = e.getValue();
                                
                radioButtonDesc.Finalize(m_acroForm);
            }
            
        }
        
        if (m_listDelayedForms != null && m_listDelayedForms.size() != 0)
        {
            for (int i = 0; i < m_listDelayedForms.size(); i++)
            {
                FormDesc desc = m_listDelayedForms.get(i);
                
                // Switching pages here also resets the id set, and the current page is left at the
                // page of the last queued button.
                SetCurrentPageNumber(desc.m_nPageIndex);
                
                desc.m_form.InsertIntoPdfPage(m_curPage, m_acroForm, this);
            }
        }
    }
    
    /**
     * Reloads the saved output, removes Opt arrays from radio group fields, and saves the result
     * to a new unique file in the same directory. That file is then swapped in for the output by
     * renames. The method returns true only when the swap succeeds; it returns false when there
     * are no radio groups, when the document is encrypted, or on any I/O or rename failure.
     */
    private boolean FixForRadioButtonSelection(String outputFileName)
    {
        boolean bFixed = false;
        
        if (m_mapRadioButton == null || m_mapRadioButton.isEmpty())
        {
        	return bFixed;
        }
        
        PDDocument pdfDoc = null;
    	File file = null;
        String sDir = null;
        String sNewFileName = null;

        try
        {
	        file = new File(outputFileName);
	        File dir = file.getParentFile();
	        
	        // A bare file name has no parent, so sDir stays null and is passed on as such.
	        if (dir != null)
	        {
	        	sDir = dir.getPath();
	        }
	        
	        pdfDoc = PDDocument.load(file);
	        
	        if (!pdfDoc.isEncrypted())
	        {
	        	int nPageCount = pdfDoc.getNumberOfPages();
	        	
	        	for (int i = 0; i < nPageCount; i++)
	        	{
	        		PDPage page = pdfDoc.getPage(i);
	                List <PDAnnotation> annotations = page.getAnnotations();
	                COSName cosName = null;

	                // Each widget annotation is checked through its parent dictionary; annotations
	                // without a parent or whose parent is not a button field (FT of Btn) are
	                // skipped.
	                for (PDAnnotation annotation: annotations)
	                {
                        COSDictionary cosDict = annotation.getCOSObject();
                        
                        if (cosDict == null)
    	        		{
    	        			continue;
    	        		}
                        
                        COSDictionary parent = (COSDictionary)cosDict.getDictionaryObject(COSName.PARENT);
                        
                        if (parent == null)
    	        		{
    	        			continue;
    	        		}
                        
                        cosName = parent.getCOSName(COSName.FT);
	                	                    
	                    if (cosName == null)
    	        		{
    	        			continue;
    	        		}
	                    
                        String name = cosName.getName();
                        
                        if (name == null || !name.equals("Btn"))
    	        		{
    	        			continue;
    	        		}
                        
                   		// Remove 'OPT' from radio button group fields (Radio flag set, Pushbutton flag not set)
                   		int flags = parent.getInt(COSName.FF);
        	        	
        	        	// Radio (bit 16) and Pushbutton (bit 17) are the flags of a
        	        	// button field's Ff entry, as defined by the PDF standard. Only radio
        	        	// groups lose their Opt array, and only when it is an array. Check boxes
        	        	// and push buttons are left unchanged.
        	        	if ((flags & BaseForm.ButtonFieldFlag.PushButton.getFlag()) == 0
        	        		&& (flags & BaseForm.ButtonFieldFlag.Radio.getFlag()) != 0)
        	        	{
        	        		Object obj = parent.getDictionaryObject(COSName.OPT);
        	        		
        	        		if (obj instanceof COSArray)
        	        		{
                        		parent.removeItem(COSName.OPT);
        	        		}
        	        	}
	                }
	        	}
	
		        // The patched document is written to a fresh file so the original output stays
		        // intact if saving fails.
		        sNewFileName = Utils.GetUniqueFileName(sDir, "pdf");
		        
		        try
		        {
		        	// A failed save deletes the partial file and rethrows; the outer catch then
		        	// prints the error and returns false.
		        	pdfDoc.save(sNewFileName);
		        }
		        catch (IOException ioe)
		        {
		            File fileTemp = new File(sNewFileName);
		            
		            if (fileTemp != null && fileTemp.exists())
		            {
		                fileTemp.delete();
		            }
		            
		            fileTemp = null;
		            
		            throw ioe;
		        }
	        }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        	return false;
        }
        finally
        {
            // Errors while closing are only printed, so they never change the result.
            if (pdfDoc != null)
            {
                try 
                {
                    pdfDoc.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                
                pdfDoc = null;
            }
        }
        
        // Swaps files by renaming: the original output is moved to a second temporary name and the
        // patched file takes the output name. If that second rename fails, the original is renamed
        // back to the output name. On success the backup is deleted.
        if (sNewFileName != null)
        {
	        File fileTemp = new File(sNewFileName);
	        
	        if (fileTemp != null && fileTemp.exists())
	        {
		        String sTempName = Utils.GetUniqueFileName(sDir, "pdf");
		        File fileTemp2 = new File(sTempName);
		        
		        boolean bOk = file.renameTo(fileTemp2);
		        
		        if (!bOk)
		        {
		        	System.err.println("Error: Cannot rename the file " + file.getPath() + " to " + fileTemp2 + ".");
		        }
		        else
		        {
			        bOk = fileTemp.renameTo(new File(outputFileName));
			        		        
			        if (!bOk)
			        {
			        	System.err.println("Error: Cannot rename the file " + fileTemp.getPath() + " to " + outputFileName + ".");

			        	bOk = fileTemp2.renameTo(new File(outputFileName));
				        		        
				        if (!bOk)
				        {
				        	System.err.println("Error: Cannot rename the file " + fileTemp2.getPath() + " to " + outputFileName + ".");
				        }
			        }
			        else
			        {
			        	bFixed = true;
			        	fileTemp = null;
			        	
		                if (!fileTemp2.delete())
		                {
				        	System.err.println("Error: Cannot delete the file " + fileTemp2.getPath() + ".");
		                }
				        
			        }
		        }

            	// Removes the patched file whenever it did not end up under the output name.
            	if (fileTemp != null && fileTemp.exists())
    	        {
    	            fileTemp.delete();
    	            fileTemp = null;
    	        }
        	}
        }
        
        return bFixed;
    }
    
    
} // class end
