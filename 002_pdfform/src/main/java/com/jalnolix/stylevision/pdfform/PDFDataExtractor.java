/*
 * Reads the AcroForm values of a PDF and writes them to an XML file. The file's root holds one
 * page element for each page that has exported fields. ExtractPdfFormData walks the widget
 * annotations page by page and resolves each one's field dictionary. The field type and button
 * flags decide whether the widget yields an entry, and if so its name and value go to the inner
 * DataXMLFile. DataXMLFile owns the DOM, and SetPageIndex must precede AppendFormData for each
 * page because the page element is created lazily on the first append after an index change. Field
 * names that are not valid XML element names are rewritten or replaced by counter-based names, and
 * the XML is saved only after the PDF is closed.
 */
package com.jalnolix.stylevision.pdfform;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PDFDataExtractor {
    /**
     * Rebuilt by each ExtractPdfFormData call, so the generated-name counter and the name cache
     * start fresh for every export.
     */
    private DataXMLFile m_xmlDoc = null;
    /**
     * Each key is the alternate or full field name plus the zero-based page index. Keeping one key
     * per radio group per page stops later widgets of the same group from producing duplicate
     * elements. It is reset to null at the start of each extraction.
     */
    private SortedSet<String> m_setRadioGroups = null;

    /**
     * Builds the pdf-form-data DOM one field at a time. The current page element, the name cache
     * and the counter all live for one extraction.
     */
    class DataXMLFile {
        private Document m_doc = null;
        private Element m_rootElement = null;
        /**
         * -1 means no page has been set yet, so the first SetPageIndex call with any non-negative
         * index counts as a change.
         */
        private int m_nPageIndex = -1;
        /**
         * Null until the first field of the current page is appended; AddPageIndexElement fills
         * it.
         */
        private Element m_pageElem = null;
        /**
         * Caches the repaired element name for each raw field name, including null for names that
         * could not be repaired.
         */
        private HashMap<String, String> m_mapFieldNames = null;
        /**
         * Next suffix for GenerateElementName, incremented on every call.
         */
        private int m_nCounter = 0;
        /**
         * Ensures the explanatory comment about replaced names is inserted at most once per
         * document.
         */
        private boolean m_bAddInvalidXMLNameComment = true;
        private static final int m_nMaxLengthOfXMLElementName = 70;
        final static String s_k_auto_gen = "jalnolix-element-";
        /**
         * Negated character class: each run of characters outside the allowed name-start set
         * becomes one hyphen. Digits, hyphen and period are not in this set, so a leading digit is
         * replaced by a hyphen.
         */
        final static String s_k_pattern_nameStartChar = "[^:a-zA-Z_\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD\ud800\udc00-\udbff\udfff]+";
        /**
         * Same idea as the start pattern, but it also allows hyphen, period, digits and combining
         * marks; it is applied to every character after the first.
         */
        final static String s_k_pattern_name = "[^-.0-9\\u00b7\\u0300-\\u036f\\u203f-\\u2040:a-zA-Z_\\u00C0-\\u00D6\\u00D8-\\u00F6\\u00F8-\\u02FF\\u0370-\\u037D\\u037F-\\u1FFF\\u200C-\\u200D\\u2070-\\u218F\\u2C00-\\u2FEF\\u3001-\\uD7FF\\uF900-\\uFDCF\\uFDF0-\\uFFFD\ud800\udc00-\udbff\udfff]+";

        public DataXMLFile() throws ParserConfigurationException
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            m_doc = builder.newDocument();

            m_doc.setXmlStandalone(true);

            m_rootElement = m_doc.createElement("pdf-form-data");
            m_doc.appendChild(m_rootElement);
        }

        // Note:
        // This function assumes that the PDF form fields
        // in the PDF document are grouped by pages.
        public void SetPageIndex(int pageIndex)
        {
            // Only a real change of page drops the current page element, so repeated calls for the
            // same page keep appending to it. If fields of one page reappear after another page, a
            // second element with the same index is created.
            if(m_nPageIndex != pageIndex)
            {
                m_nPageIndex = pageIndex;
                m_pageElem = null;
            }
        }

        public void AppendFormData(String elementName, String value, String friendlyName) throws Exception
        {
            // Guarantees m_pageElem is non-null before any comment or element is appended to it
            // below.
            AddPageIndexElement();

            Element newElem = null;
            String msgComment = null;

            try{
                // createElement rejects illegal XML names with INVALID_CHARACTER_ERR, which sends
                // the name through the repair path; any other DOM error propagates.
                newElem = m_doc.createElement(elementName);
            }
            catch(DOMException e) {
                if(e.code != DOMException.INVALID_CHARACTER_ERR) {
                    throw e;
                }
                if(m_bAddInvalidXMLNameComment) {
                    m_bAddInvalidXMLNameComment = false;
                    Comment commentElem = m_doc.createComment(
                        "PDF contains forms with alternative field names,"
                    + " not compatible with XML element name. Incompatible field names were replaced by automatic generated names.");
                    // Inserted at document level as a sibling before the root element, not inside
                    // a page.
                    m_rootElement.getParentNode().insertBefore(commentElem, m_rootElement);
                }
                // Example: "Name?" is repaired to "Name". A null result from NormalizeElementName
                // falls back to a generated jalnolix-element-N name.
                String newElementName = NormalizeElementName(elementName);
                if(newElementName == null) {
                    newElementName = GenerateElementName(elementName);
                }
                try {
                    // A repaired name can still be illegal, because a replaced first character
                    // becomes a hyphen and a hyphen cannot start an XML name. For example, "1st
                    // name" becomes "-st-name" and this call throws.
                    newElem = m_doc.createElement(newElementName);
                }
                catch(DOMException e1) {
                    if(e1.code != DOMException.INVALID_CHARACTER_ERR) {
                        throw e1;
                    }
                    // Generate a name with minimal probability of naming collisions.
                    newElementName = GenerateElementName(elementName);
                    newElem = m_doc.createElement(newElementName);
                }

                // The comment records the raw and replacement names just before the element it
                // describes, so the mapping can be recovered from the output.
                msgComment = "Incorrect XML name \"" + elementName + "\" was replaced by \"" + newElementName + "\" element name.";
                m_pageElem.appendChild(m_doc.createComment(msgComment));
            }

            // A null value yields an empty element, so fields without a value still appear in the
            // output.
            if(value != null) {
                newElem.appendChild(m_doc.createTextNode(value));
            }

            m_pageElem.appendChild(newElem);
        }

        public void SaveToFile(String filepath) throws TransformerException
        {
            // A default Transformer with default output properties copies the DOM unchanged into
            // the file.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer;
            transformer = tf.newTransformer();
            DOMSource source = new DOMSource(m_doc);
            StreamResult result = new StreamResult(new File(filepath));
            transformer.transform(source, result);
        }

        /**
         * Creates the page element lazily, so pages with no exported fields get no element. The
         * index attribute is one-based: page index 0 is written as index="1".
         */
        private void AddPageIndexElement()
        {
            if(m_pageElem == null)
            {
                m_pageElem = m_doc.createElement("page");
                m_pageElem.setAttribute("index", Integer.toString(m_nPageIndex + 1));
                m_rootElement.appendChild(m_pageElem);
            }
        }

        /**
         * Returns a repaired name, or null when the caller must generate one. Single-character
         * names keep only ASCII letters, colon or underscore. Longer names run the first character
         * and the rest through separate patterns, drop one trailing hyphen, and give up when the
         * result exceeds 70 characters. Trace: "Name?" splits into "N" and "ame?", the rest
         * becomes "ame-", and the joined "Name-" loses its trailing hyphen, so "Name" is returned
         * and cached.
         */
        private String NormalizeElementName(String elementName)
        {
            String newElementName = null;
            // A cached null cannot be told apart from a missing key, so such names are processed
            // again on every occurrence.
            if(m_mapFieldNames == null) {
                m_mapFieldNames = new HashMap<String, String>();
            }
            else {
                newElementName = m_mapFieldNames.get(elementName);
            }

            if(newElementName == null) {
                if(elementName.length() == 1) {
                    // Example: "A" stays "A", while "5" becomes "-".
                    newElementName = elementName.replaceAll("[^:a-zA-Z_]+", "-");
                    if(newElementName == "-") {
                        newElementName = null;
                    }
                }
                else {
                    String newNameStartStr = elementName.substring(0, 1);
                    newNameStartStr = newNameStartStr.replaceAll(s_k_pattern_nameStartChar, "-");

                    String newNameEndStr = elementName.substring(1, elementName.length());
                    newNameEndStr = newNameEndStr.replaceAll(s_k_pattern_name, "-");

                    newElementName = newNameStartStr + newNameEndStr;

                    // Runs of invalid characters have already collapsed to one hyphen, so "a??"
                    // becomes "a-" and then "a".
                    if( (newElementName.length() > 1 ) && (newElementName.endsWith("-"))) {
                        newElementName = newElementName.substring(0, newElementName.length()-1);
                    }
                    if((newElementName == "-") || (newElementName == "--")) {
                        // generate unique name
                        newElementName = null;
                    }

                    // Names longer than 70 characters fall back to generated names.
                    if(newElementName != null && newElementName.length() > m_nMaxLengthOfXMLElementName) {
                        // generate unique name
                        newElementName = null;
                    }
                }
                // Stored under the raw name, so a field name that repeats maps to the same element
                // name.
                m_mapFieldNames.put(elementName, newElementName);
            }

            return newElementName;
        }

        /**
         * Yields "jalnolix-element-0", "jalnolix-element-1", and so on, counting per document; the
         * original name is not used.
         */
        private String GenerateElementName(String elementName)
        {
            String newName = s_k_auto_gen;
            newName += Integer.toString(m_nCounter++);
            return newName;
        }
    }

    /**
     * Loads the PDF, walks each page's annotations in order, collects entries into a fresh
     * DataXMLFile and writes it to sXmlPath. Text fields always yield an entry and checkboxes
     * yield their appearance state. Radio groups yield one entry per group per page, while
     * pushbuttons and all other field types yield none.
     */
    public void ExtractPdfFormData(String sPdfPath, String sXmlPath) throws Exception
    {
        PDDocument doc = PDDocument.load(new File(sPdfPath));
        // An encrypted document ends the whole process with exit code 1 instead of throwing.
        if (doc.isEncrypted())
        {
            System.err.println( "Error: Encrypted documents are not supported for this example." );
            System.exit(1);
            return;
        }

        try
        {
            m_xmlDoc = new DataXMLFile();
            m_setRadioGroups = null;

            List<PDAnnotation> annots;
            int nPageNum = doc.getNumberOfPages();
            for(int i = 0; i < nPageNum; i++) {
                PDPage page = doc.getPage(i);
                // Starts a new page element in the output whenever the page changes.
                m_xmlDoc.SetPageIndex(i); // Note: The code assumes that the fields are ordered by page.
                annots = page.getAnnotations();
                for(PDAnnotation annot: annots)
                {
                    COSDictionary leaf = annot.getCOSObject();
                    // A widget with a Parent entry is a kid of a field dictionary, and V and Opt
                    // are read from that parent. Without a Parent, the widget dictionary is itself
                    // the field.
                    COSDictionary parent = (COSDictionary)leaf.getDictionaryObject(COSName.PARENT);
                    String val = null;
                    COSArray options = null;
                    if(parent != null) {
                        // terminal field
                        val = parent.getNameAsString(COSName.V);
                        COSBase obj = parent.getDictionaryObject(COSName.OPT);
                        if(obj instanceof COSArray) {
                            options = (COSArray)obj;
                        }
                    }
                    else {
                        // merged field and widget.
                        parent = leaf;
                        val = parent.getNameAsString(COSName.V);
                    }

                    // Type and names come from the resolved field dictionary. The alternate name
                    // TU is preferred as element name, with the partial name T as the fallback.
                    String ft = getCOSNameStringValue(parent, COSName.FT);
                    String fullName = parent.getString(COSName.T);
                    String elemName = parent.getString(COSName.TU);
                    boolean bMakeEntry = false;

                    // Annotations without a field type or partial name are not form fields and are
                    // skipped.
                    if( ft == null || ft.isEmpty() || fullName == null || fullName.isEmpty()) {
                        continue;
                    }

                    if(elemName == null)
                        elemName = fullName;

                    if(ft.equals("Tx")) {
                        // text field
                        bMakeEntry = true;
                    }
                    else if(ft.equals("Btn")) {
                        bMakeEntry = false;
                        // button field:
                        int nFlags = parent.getInt(COSName.FF, 0);
                        final int nRadioMask = BaseForm.ButtonFieldFlag.Radio.getFlag();
                        final int nPushButtonMask = BaseForm.ButtonFieldFlag.PushButton.getFlag();
                        boolean bWidget  = false;
                        // Pushbuttons leave bMakeEntry false and so produce no entry.
                        if( (nFlags & nPushButtonMask ) == 0) {
                            // not pushbutton
                            if( (nFlags & nRadioMask) != 0) {
                                // radiobutton
                                bWidget = true;
                                if(elemName != null) {
                                    // Example: group "Gender" on page index 2 uses key "Gender2".
                                    // Only its first widget there adds an element, and that
                                    // element carries the field's V.
                                    String sRadioGrp = elemName + Integer.toString(i);
                                    if(m_setRadioGroups == null) {
                                        m_setRadioGroups = new TreeSet<String>();
                                        m_setRadioGroups.add(sRadioGrp);
                                        bMakeEntry = true;
                                    }
                                    else {
                                        bMakeEntry = ! m_setRadioGroups.contains(sRadioGrp);
                                        if(bMakeEntry) {
                                            m_setRadioGroups.add(sRadioGrp);
                                        }
                                    }
                                }
                            }
                            else {
                                // checkbox button
                                bWidget = true;
                                // For checkboxes the value is the widget's current appearance
                                // state name from AS, not the field's V.
                                val = getCOSNameStringValue(leaf, COSName.AS);
                                bMakeEntry = true;
                            }
                        }
                        // save value for radiobuton and checkbox button only.
                        if( bWidget && (options != null) && (val != null) && (!val.isEmpty())) {
                            try {
                                int nOptionNum = options.size();
                                // Maps a numeric value to the option at that index: V "1" with Opt
                                // ["Red","Green"] becomes "Green". Out-of-range indices, empty
                                // options and non-numeric values leave val unchanged.
                                int nSelectedInd = Integer.parseInt(val);
                                if( nSelectedInd >= 0 && nSelectedInd < nOptionNum) {
                                    String sOption = options.getString(nSelectedInd);
                                    if(sOption != null && !sOption.isEmpty()) {
                                        val = sOption;
                                    }
                                 }
                            }
                            catch(NumberFormatException e) {

                            }
                        }
                    }
                    if(bMakeEntry) {
                      m_xmlDoc.AppendFormData(elemName, val, fullName);
                    }
                }
            }
        }
        finally
        {
            doc.close();
        }
        m_xmlDoc.SaveToFile(sXmlPath);
    }

    /**
     * Returns the text of the name stored under key, or null when the entry is missing or is not a
     * name object.
     */
    private String getCOSNameStringValue(COSDictionary dict, COSName key)
    {
        String retVal = null;
        COSName name = dict.getCOSName(key);
        if(name != null) {
            retVal = name.getName();
        }
        return retVal;
    }
}
